/*
 * Routes WebView trace enable, cleanup and listener calls onto the supplied executor, where the
 * private bodies do the work. Enabling passes only if every APM and screen-loading setting checked
 * here allows it. Otherwise the first failing check logs a warning. Disabling writes the flag and
 * then tears down. Teardown clears the saver's caches and unregisters every tracked listener from
 * the registry. Listeners are registered only while `configurations.enabled` is true.
 */
package ai.belmetor.apm.webview.webview_trace.manager

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.constants.ErrorMessages
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.webview.webview_trace.configuration.TraceConfigurations
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceHandler
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceSaver
import ai.belmetor.library.registry.Registry
import ai.belmetor.library.registry.minusAssign
import ai.belmetor.library.registry.plusAssign
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

internal class WebViewTraceManagerImpl(
    private val configurations: TraceConfigurations,
    private val apmConfigurations: ApmSettings,
    private val handler: DependencyProvider<WebViewTraceSaver?>,
    private val logger: DependencyProvider<InternalApmLogger>,
    private val executor: Executor,
    private val registry: Registry<Any>,
) : WebViewTraceManager {

    // Listeners are held weakly so they can be collected once nothing else references them.
    private val listeners: MutableSet<WebViewTraceHandler> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<WebViewTraceHandler, Boolean>()))

    /**
     * Posts the work and returns at once. How it is ordered against the other posted calls depends
     * on the executor.
     */
    override fun runCleanupIfDisabled() {
        executor.execute { cleanupIfDisabled() }
    }

    override fun setEnabled(enabled: Boolean) {
        executor.execute { checkAndApplyEnabled(enabled) }
    }

    override fun addListener(listener: WebViewTraceHandler) {
        executor.execute { addListenerInternal(listener) }
    }

    override fun removeListener(listener: WebViewTraceHandler) {
        executor.execute { removeListenerInternal(listener) }
    }

    // Turning the feature off always applies; turning it on needs every prerequisite.
    private fun checkAndApplyEnabled(enabled: Boolean) {
        // Checks run top to bottom, and the first that fails logs and leaves the flag unchanged.
        // For example, with the APM SDK on but auto UI traces off, only the UI trace warning is
        // logged.
        when {
            !enabled -> applyEnabled(false)

            !apmConfigurations.isApmFeatureAvailable() -> logger().logWarning(ErrorMessages.WEB_VIEW_TRACE_APM_BE_DISABLED)

            !apmConfigurations.isApmSdkEnabled() -> logger().logWarning(ErrorMessages.WEB_VIEW_TRACE_APM_SDK_DISABLED)

            !apmConfigurations.isAutoUiTracesSdkEnabled() -> logger().logWarning(ErrorMessages.WEB_VIEW_TRACE_UI_TRACE_SDK_DISABLED)

            !apmConfigurations.isScreenLoadingFeatureEnabled() -> logger().logWarning(ErrorMessages.WEB_VIEW_TRACE_FEATURE_BE_DISABLED)

            !apmConfigurations.isScreenLoadingSdkEnabled() -> logger().logWarning(ErrorMessages.WEB_VIEW_TRACE_UI_LOADING_SDK_DISABLED)

            !configurations.isFeatureEnabled() -> logger().logWarning(ErrorMessages.WEB_VIEW_TRACE_FEATURE_BE_DISABLED)

            else -> applyEnabled(enabled)
        }
    }

    private fun applyEnabled(enabled: Boolean) {
        // `cleanupIfDisabled` reads `configurations.enabled` next, so the write must come first
        // for teardown to see it.
        configurations.setSdkEnabled(enabled)

        cleanupIfDisabled()
    }

    private fun cleanupIfDisabled() {
        if (!configurations.enabled) {
            // When the provider yields null there is no saver, so the cache clearing is skipped.
            handler()?.clearCaches()
            // Each tracked listener is unregistered before the set is emptied, so none of them
            // stays in the registry.
            listeners.forEach {
                registry -= it
            }
            listeners.clear()
        }
    }

    private fun addListenerInternal(listener: WebViewTraceHandler) {
        // While disabled, the listener is dropped, not kept for later.
        if (configurations.enabled) {
            registry += listener
            listeners += listener
        }
    }

    private fun removeListenerInternal(listener: WebViewTraceHandler) {
        // Runs whatever the enabled state and whether or not the listener was tracked.
        registry -= listener
        listeners.remove(listener)
    }
}
