/*
 * Reads the ui.webviews object from a settings JSON and pushes its values into the given
 * TraceConfigurations. A missing object resets the provider. A present object stores its enabled
 * flag and then either writes the limits and partial-view settings or resets. Exceptions thrown
 * while applying are reported and logged rather than rethrown.
 */
package ai.belmetor.apm.webview.webview_trace.configuration

import ai.belmetor.apm.configuration.ConfigurationListener
import ai.belmetor.apm.logger.APMLogger
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

/**
 * This class tries to parse webview details out of the application cloud settings
 * and apply the configurations to the WebView traces configuration provider
 */
internal class WebViewTraceConfigParser(
    private val configurationProvider: TraceConfigurations
) : ConfigurationListener {

    override fun parseConfiguration(json: JSONObject?) {
        // The elvis branch runs only when json, ui or webviews is null. A failure inside
        // applyConfigurations never reaches it, because runCatching followed by onFailure still
        // yields a non-null Result.
        json?.optJSONObject("ui")
            ?.optJSONObject("webviews")?.let { webViewsJson ->
                runCatching { applyConfigurations(webViewsJson) }
                    .onFailure { error ->
                        val message = constructErrorMessage(null, error)
                        InstabugCore.reportError(error, message)
                        BelmetorSDKLogger.e("BELMETOR-Core", message, error)
                    }
            } ?: handleMissingConfigurations()
    }

    private fun applyConfigurations(webViewsJson: JSONObject) {
        // Defaults to false when the key is absent, so a webviews object without enabled ends in
        // reset.
        webViewsJson.optBoolean("enabled", false).apply {
            configurationProvider.setFeatureEnabled(this)
            if (this) applyProviderSettings(webViewsJson) else reset()
        }
    }

    private fun applyProviderSettings(providerJson: JSONObject) {
        // Apply provider configurations
        configurationProvider.apply {
            // Each absent key falls back to the store's own default; for example, a missing
            // limit_per_request gives 200.
            setRequestLimit(providerJson.optInt("limit_per_request", 200))
            setStoreLimit(providerJson.optInt("store_limit", 1000))
            setMaxCallbackThresholdMs(providerJson.optInt("max_callback_threshold_ms", 2000))
            setPartialViewEnabled(providerJson.optBoolean("partial_enabled", false))    // default to false
            setPartialViewPercentage(providerJson.optDouble("partial_percentage", 0.75).toFloat()) // Default to 75%
        }
    }

    private fun handleMissingConfigurations() {
        APMLogger.logSDKProtected("Can't parse WebViews configurations, object is null.")
        reset()
    }

    override fun reset() {
        configurationProvider.reset()
    }
}
