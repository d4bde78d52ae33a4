/*
 * Reads the "custom_spans" object from a remote configuration and writes its flag and limits into
 * the provider. A null config changes nothing, a config without the key resets the limits, and
 * "enabled": false stores the flag and resets the limits. Any exception is logged as a warning and
 * swallowed, so values set before the failure stay in place.
 */
package ai.belmetor.apm.customspans.configuration

import ai.belmetor.apm.logger.APMLogger
import org.json.JSONObject

/**
 * Parses custom spans configuration from remote SDK config.
 * Delegates to [CustomSpanConfigProvider] for flag/limit application;
 * CustomSpanConfigProvider applies compliance constraints.
 */
internal class CustomSpansConfigurationParser(
    private val configProvider: CustomSpanConfigProvider,
) {

    fun parseConfiguration(remoteConfig: JSONObject?) {
        try {
            remoteConfig?.let { config ->
                if (config.has("custom_spans")) {
                    applyCustomSpansConfig(config)
                } else {
                    handleNullConfig()
                }
            }
        } catch (ignored: Throwable) {
            APMLogger.logSDKWarning("Can't parse custom spans configurations")
        }
    }

    fun reset() {
        configProvider.reset()
    }

    private fun applyCustomSpansConfig(config: JSONObject) {
        // A "custom_spans" value that is not an object returns here and leaves everything
        // unchanged.
        val customSpans = config.optJSONObject("custom_spans") ?: return

        // A missing "enabled" counts as true.
        val enabled = customSpans.optBoolean("enabled", true)
        configProvider.featureEnabled = enabled

        if (enabled) {
            applyLimits(customSpans)
        } else {
            reset()
        }
    }

    private fun applyLimits(customSpans: JSONObject) {
        // Missing fields fall back to the provider's defaults, so {"enabled": true} sets 100, 1000
        // and 150.
        configProvider.setRequestLimit(
            customSpans.optInt("limit_per_request", 100)
        )

        configProvider.setStoreLimit(
            customSpans.optInt("store_limit", 1000)
        )

        configProvider.nameLengthLimit =
            customSpans.optInt("name_length_limit", 150)
    }

    private fun handleNullConfig() {
        APMLogger.logSDKWarning("Can't parse custom spans configurations, object is null")
        reset()
    }
}
