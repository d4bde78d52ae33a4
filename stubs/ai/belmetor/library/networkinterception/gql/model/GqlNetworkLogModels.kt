// Stands in for the core SDK: GraphQL parts of captured network logs.
package ai.belmetor.library.networkinterception.gql.model

import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel

class GqlNetworkLogRequestModel : NetworkLogRequestModel() {
    var query: String? = null
}

class GqlNetworkLogResponseModel : NetworkLogResponseModel() {
    var isServerError: Boolean = false
}
