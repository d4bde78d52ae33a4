// Stands in for the core SDK: gRPC parts of captured network logs.
package ai.belmetor.library.networkinterception.grpc.model

import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel

class GrpcNetworkLogRequestModel : NetworkLogRequestModel() {
    var grpcMethod: String? = null
}

class GrpcNetworkLogResponseModel : NetworkLogResponseModel() {
    var clientErrorCode: Int? = null
    var serverErrorMessage: String? = null
}
