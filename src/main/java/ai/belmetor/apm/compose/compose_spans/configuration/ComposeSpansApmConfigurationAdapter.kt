/*
 * Copies the compose_spans settings from the APM configuration JSON into ComposeSpanConfig,
 * falling back to defaults for absent keys.
 */
package ai.belmetor.apm.compose.compose_spans.configuration

import ai.belmetor.apm.configuration.ConfigurationListener
import ai.belmetor.apm.logger.APMLogger
import org.json.JSONObject

/**
 * Applies the "compose_spans" object of the APM configuration; without it the defaults return.
 */
internal class ComposeSpansApmConfigurationAdapter(
    private val configurations: ComposeSpanConfig,
) : ConfigurationListener {
    override fun parseConfiguration(json: JSONObject?) {
        // A null payload leaves the stored settings as they are, unlike a missing object, which
        // resets them.
        if (json == null) return
        // A failure logs a warning, and values written before it stay.
        runCatching {
            val compose = json.optJSONObject("compose_spans") ?: return reset()
            val enabled = compose.optBoolean("enabled", false)
            configurations.isFeatureEnabled = enabled
            // When off, reset returns every backend value, this flag included, to its default.
            if (!enabled) return reset()
            configurations.setCompositionTrackingEnabled(compose.optBoolean("composition_enabled", true))
            configurations.isFrameTrackingEnabled = compose.optBoolean("frames_enabled", true)
            configurations.maxSpans = compose.optInt("limit_per_request", ComposeSpansConfigurationsImpl.DEFAULT_MAX_SPANS)
            configurations.minSpanDuration = compose.optInt("min_duration", 0)
        }.onFailure { APMLogger.logSDKWarning("Can't parse compose spans configurations") }
    }

    override fun reset() {
        configurations.reset()
    }
}
