/*
 * Registers network trace listeners; the copy-on-write implementation ignores duplicate adds and
 * never returns null.
 */
package ai.belmetor.apm.handler.attributes

import ai.belmetor.apm.attributes.listeners.OnNetworkTraceListener

interface AttributesHandler {
    fun addOnNetworkTraceListener(listener: OnNetworkTraceListener)
    fun removeOnNetworkTraceListener(listener: OnNetworkTraceListener)
    fun getAll(): List<OnNetworkTraceListener>?
}
