/*
 * Turns the compose spans feature on or off and keeps the event listener in step. setEnabled
 * checks the APM and feature gates, stores the flag, and schedules a sync on the executor. The
 * sync either registers one listener with ComposeEventDispatcher or unregisters it and clears
 * stored spans. The listener field is guarded by the controller's own monitor.
 */
package ai.belmetor.apm.compose.compose_spans

import ai.belmetor.apm.compose.ComposeEventDispatcher
import ai.belmetor.apm.compose.ComposeEventListener
import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpansConfigurations
import ai.belmetor.apm.compose.compose_spans.handler.ComposeSpansHandler
import ai.belmetor.apm.configuration.ApmConfigurations
import ai.belmetor.apm.logger.APMLogger
import ai.belmetor.library.factory.Factory
import java.util.concurrent.Executor

internal class ComposeSpansController constructor(
    private val apmConfigurations: ApmConfigurations,
    private val executor: Executor,
    private val listenerFactory: Factory<ComposeEventListener>,
    private val configurations: ComposeSpansConfigurations,
    private val handler: ComposeSpansHandler,
) : ComposeSpansManager {

    /**
     * Checks run in a fixed order: availability, then APM enabled, then the feature flag. Only the
     * first failing one is logged, and nothing is stored on failure.
     */
    override fun setEnabled(isEnabled: Boolean) {
        if (!apmConfigurations.isApmFeatureAvailable()) {
            APMLogger.e("setComposableSpansEnabled wasn\u2019t called as the performance monitoring product (APM) seems to be disabled for your company on ExampleCo. Please contact ExampleCo\u2019s support team from your dashboard for more information.")
            return
        }

        if (!apmConfigurations.isApmEnabled()) {
            APMLogger.e("setComposableSpansEnabled wasn't called as the performance monitoring product (APM) seems to be disabled from your side. Please make sure to enable it first by following the instructions at this link: https://docs.exampleco.example/reference/showing-and-manipulating-the-invocation#enable-or-disable-apm")
            return
        }

        if (!configurations.isEnabled()) {
            APMLogger.e("setComposableSpansEnabled wasn\u2019t called as the feature seems to be disabled for your company on ExampleCo. Please contact ExampleCo\u2019s support team from your dashboard for more information.")
            return
        }

        applyEnabled(isEnabled)
    }

    override fun scheduleAttach() {
        executor.execute { attachListener() }
    }

    override fun scheduleSync() {
        executor.execute {
            // The flag is read when the task runs, not when it was scheduled, so rapid toggles end
            // in the last stored state.
            if (configurations.enabled) {
                attachListener()
                attachIfRequired()
            } else {
                detachListener()
                handler.clearAll()
            }
        }
    }

    private var listener: ComposeEventListener? = null

    private fun applyEnabled(isEnabled: Boolean) {
        configurations.setEnable(isEnabled)
        scheduleSync()
    }

    private fun attachIfRequired() {
        // With flushing disabled, the cached spans are cleared even while the feature stays
        // enabled.
        if (!configurations.isFlushEnabled()) {
            handler.clearCache()
        }
    }

    private fun attachListener() {
        synchronized(this@ComposeSpansController) {
            // The null check under the lock keeps a repeated attach or sync from registering a
            // second listener; attach also does nothing while the feature is off.
            if (listener == null && configurations.enabled) {
                listener = listenerFactory.create()
                listener?.let { ComposeEventDispatcher.addListener(it) }
            }
        }
    }

    private fun detachListener() {
        synchronized(this@ComposeSpansController) {
            listener?.let {
                ComposeEventDispatcher.removeListener(it)
                listener = null
            }
        }
    }
}
