// Stands in for the core SDK: OkHttp network logs with their call events.
package ai.belmetor.library.networkinterception.okhttp.model

import ai.belmetor.library.model.TimeCapture
import ai.belmetor.library.networkinterception.model.NetworkLogModel

/** [id]: 0 dns start ... 16 completion, 17 call end, 18 stop (see the project's capture mapper). */
class OkHttpEvent(val id: Int, val timeCapture: TimeCapture)

class OkHttpNetworkLogModel : NetworkLogModel() {
    var events: List<OkHttpEvent>? = null
}
