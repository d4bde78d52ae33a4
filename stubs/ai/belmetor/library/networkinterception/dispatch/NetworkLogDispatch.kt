// Stands in for the core SDK: receivers of the network logs the core's interceptors capture.
package ai.belmetor.library.networkinterception.dispatch

import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.registry.DefaultRegistry

/** [reference] is the same object for the start and the completion of one request. */
interface NetworkLogReceiver {
    fun onNetworkRequestStarted(reference: Any)

    fun onNetworkLogCreated(reference: Any, model: NetworkLogModel)
}

class NetworkLogReceiverRegistry<T> : DefaultRegistry<T>() {
    operator fun plusAssign(receiver: T) = register(receiver)

    operator fun minusAssign(receiver: T) = unregister(receiver)
}
