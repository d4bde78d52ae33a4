/*
 * Switches Compose span capture on and off by attaching or detaching one ComposeEventListener on
 * the global ComposeEventDispatcher. start and stop post their work to the executor and return at
 * once. The attach and detach steps share this object's monitor, so the listener field and the
 * dispatcher registration change together.
 */
package ai.belmetor.apm.compose.compose_spans

import ai.belmetor.apm.compose.ComposeEventDispatcher
import ai.belmetor.apm.compose.ComposeEventListener
import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpanConfig
import ai.belmetor.apm.compose.compose_spans.handler.ComposeSpanHandler
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.constants.ErrorMessages
import ai.belmetor.apm.logger.APMLogger
import ai.belmetor.library.factory.Factory
import java.util.concurrent.Executor

internal class ComposeSpansManagerImpl(
    private val apmConfigurations: ApmSettings,
    private val executor: Executor,
    private val listenerFactory: Factory<ComposeEventListener>,
    private val configurations: ComposeSpanConfig,
    private val handler: ComposeSpanHandler,
) : ComposeSpanTracker {

    /**
     * Non-null while a listener created here is registered with the dispatcher, and null after
     * detach.
     */
    private var listener: ComposeEventListener? = null

    /**
     * Because the null check runs under the lock, repeated start calls never register a second
     * listener.
     */
    private fun attachListener() {
        synchronized(this) {
            if (listener == null && configurations.enabled) {
                listener = listenerFactory.create()
                ComposeEventDispatcher.addListener(listener!!)
            }
        }
    }

    private fun detachListener() {
        synchronized(this) {
            listener?.let {
                ComposeEventDispatcher.removeListener(it)
                listener = null
            }
        }
    }

    private fun clearSpansIfDisabled() {
        if (!configurations.isFrameTrackingEnabled) {
            handler.flush()
        }
    }

    /**
     * When enabled, this attaches the listener and flushes the handler if frame tracking is off.
     * When disabled, it detaches and calls clearAll on the handler. The caller gets control back
     * before any of this runs.
     */
    override fun start() {
        executor.execute {
            if (configurations.enabled) {
                attachListener()
                clearSpansIfDisabled()
            } else {
                detachListener()
                handler.clearAll()
            }
        }
    }

    /**
     * Only detaches, and spans already handed to the handler stay.
     */
    override fun stop() {
        executor.execute { detachListener() }
    }

    private fun setSdkEnabled(enable: Boolean) {
        configurations.isSdkEnabled = enable
        start()
    }

    /**
     * The three gates are checked in order: feature availability, APM SDK enabled, then the
     * Compose feature. Each failed gate logs an error and leaves the SDK flag untouched.
     */
    override fun setEnabled(enabled: Boolean) {
        if (!apmConfigurations.isApmFeatureAvailable) {
            APMLogger.e(ErrorMessages.COMPOSE_APM_BE_DISABLED)
            return
        }

        if (!apmConfigurations.isApmSdkEnabled) {
            APMLogger.e(ErrorMessages.COMPOSE_APM_SDK_DISABLED)
            return
        }

        if (!configurations.isFeatureEnabled) {
            APMLogger.e(ErrorMessages.COMPOSE_FEATURE_BE_DISABLED)
            return
        }

        setSdkEnabled(enabled)
    }
}
