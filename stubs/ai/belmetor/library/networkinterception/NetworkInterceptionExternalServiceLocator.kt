// Stands in for the core SDK: network-interception services of the core.
package ai.belmetor.library.networkinterception

import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogListener
import ai.belmetor.library.networkinterception.config.CoreNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.dispatch.NetworkLogReceiver
import ai.belmetor.library.networkinterception.dispatch.NetworkLogReceiverRegistry

object NetworkInterceptionExternalServiceLocator {
    /** Host side: the listener the app registered through the core's public API, or null. */
    @JvmStatic
    @Volatile
    var networkLogListener: NetworkLogListener? = null

    private val configurationProvider = CoreNetworkInterceptionConfigurationProvider()
    private val receiverRegistry = NetworkLogReceiverRegistry<NetworkLogReceiver>()

    @JvmStatic
    fun getConfigurationProvider(): CoreNetworkInterceptionConfigurationProvider = configurationProvider

    @JvmStatic
    fun getManualSanitizerListenerProvider(): Provider<NetworkLogListener?> = Provider { networkLogListener }

    /** The host's interceptors deliver start and completion of each request to its items. */
    @JvmStatic
    fun getNetworkLogReceiverRegistry(): NetworkLogReceiverRegistry<NetworkLogReceiver> = receiverRegistry
}
