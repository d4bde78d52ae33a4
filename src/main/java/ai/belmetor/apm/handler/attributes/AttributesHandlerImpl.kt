package ai.belmetor.apm.handler.attributes

import ai.belmetor.apm.attributes.listeners.OnNetworkTraceListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Listeners are added on app threads and read on the network executor, hence the copy-on-write list.
 */
class AttributesHandlerImpl : AttributesHandler {
    private val listeners = CopyOnWriteArrayList<OnNetworkTraceListener>()

    override fun addOnNetworkTraceListener(listener: OnNetworkTraceListener) {
        listeners.addIfAbsent(listener)
    }

    override fun removeOnNetworkTraceListener(listener: OnNetworkTraceListener) {
        listeners.remove(listener)
    }

    override fun getAll(): List<OnNetworkTraceListener> = listeners
}
