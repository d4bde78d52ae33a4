/*
 * Holds a network log listener and an async sanitizer that are set from outside. Both sit in
 * volatile fields, so a value written on one thread is visible to readers on another. Setting an
 * async sanitizer hides every listener. Otherwise the set listener is returned first, and the
 * backup provider is consulted only when no listener is set.
 */
package ai.belmetor.apm.networkinterception.repository

import ai.belmetor.apm.sanitization.AsyncSanitizer
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogListener
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogSnapshot

internal class NetworkLogStoreImpl(
    private val backupListenerProvider: Provider<NetworkLogListener?>,
) : NetworkLogStore {
    @Volatile
    private var listener: NetworkLogListener? = null

    @Volatile
    private var sanitizer: AsyncSanitizer<NetworkLogSnapshot>? = null

    // No listener is exposed while an async sanitizer is set.
    override fun getNetworkLogListener(): NetworkLogListener? =
        if (sanitizer != null) {
            null
        } else {
            // The provider is invoked on every call that finds no set listener, because its result
            // is not cached here.
            listener ?: backupListenerProvider()
        }

    override fun setNetworkLogListener(listener: NetworkLogListener?) {
        this.listener = listener
    }

    override fun getSanitizer(): AsyncSanitizer<NetworkLogSnapshot>? = sanitizer

    override fun setSanitizer(sanitizer: AsyncSanitizer<NetworkLogSnapshot>?) {
        this.sanitizer = sanitizer
    }
}
