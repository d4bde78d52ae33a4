/*
 * Keeps one network log receiver registered in the registry while V2 interception is enabled.
 * start and refresh both hand their work to the executor; start only registers, while refresh
 * registers or unregisters according to the current flags. The receiver field records what this
 * controller added, so repeated calls don't add duplicates and unregistering removes exactly that
 * instance. Errors are logged and reported, not thrown.
 */
package ai.belmetor.apm.networkinterception.v2

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.networkinterception.dispatch.NetworkLogReceiver
import ai.belmetor.library.networkinterception.dispatch.NetworkLogReceiverRegistry
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import java.util.concurrent.Executor

/**
 * Responsible for registering and unregistering [NetworkLogReceiver].
 *
 * Registers the receiver when the V2 interception is enabled
 * and unregisters it on refresh when the feature is disabled.
 */
internal class NetworkLogReceiverController(
    private val receiverProvider: Provider<NetworkLogReceiver>,
    private val receiverRegistryProvider: Provider<NetworkLogReceiverRegistry<NetworkLogReceiver>>,
    private val executor: Executor,
    private val configurations: InterceptionConfigurations,
) : RequestInterceptorV2 {
    /**
     * Fetched from the provider on each access rather than cached.
     */
    private val registry: NetworkLogReceiverRegistry<NetworkLogReceiver>
        get() = receiverRegistryProvider.invoke()
    private var receiver: NetworkLogReceiver? = null

    private fun registerReceiver() {
        // This null guard makes registration idempotent: a second enabled start or refresh leaves
        // the registry unchanged.
        if (receiver == null) {
            val currentRegistry = registry
            val newReceiver = receiverProvider.invoke()
            receiver = newReceiver
            currentRegistry += newReceiver
        }
    }

    private fun unregisterReceiver() {
        // Only the instance this controller registered is removed; with none registered this does
        // nothing.
        receiver?.let { registry -= it }
        receiver = null
    }

    private fun isEnabled(): Boolean = configurations.isV2Enabled()

    private fun startSafely() {
        try {
            if (isEnabled()) {
                registerReceiver()
            }
        } catch (e: Throwable) {
            BelmetorSDKLogger.e(
                "BELMETOR-APM",
                constructErrorMessage(null, e).also {
                    InstabugCore.reportError(e, it)
                },
                e
            )
        }
    }

    private fun refreshSafely() {
        try {
            if (isEnabled()) {
                registerReceiver()
            } else {
                unregisterReceiver()
            }
        } catch (e: Throwable) {
            BelmetorSDKLogger.e(
                "BELMETOR-APM",
                constructErrorMessage(null, e).also {
                    InstabugCore.reportError(e, it)
                },
                e
            )
        }
    }

    /**
     * Returns once the work is queued; the flag check and registration run later on the executor.
     */
    override fun start() = executor.execute(this::startSafely)

    override fun refresh() = executor.execute(this::refreshSafely)
}
