/*
 * Reads the AppFlow section of a server configuration payload into an AppFlowConfiguration.
 * parseConfiguration routes a null payload or one without "traces" to handleNullConfiguration;
 * otherwise parseTraces stores the enabled flag and either resets the store when the feature is
 * off or copies the remaining settings through applyTraceSettings. Any exception raised while
 * parsing is reported and logged rather than thrown.
 */
package ai.belmetor.apm.appflow.configuration

import ai.belmetor.apm.configuration.ConfigurationListener
import ai.belmetor.apm.logger.APMLogger
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class AppFlowConfigurationParser(
    private val configurationProvider: AppFlowConfiguration,
) : ConfigurationListener {

    companion object {
        private const val KEY_TRACES = "traces"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_ATTR_ENABLED = "attributes_enabled"
        private const val KEY_LIMIT_PER_REQUEST = "limit_per_request"
        private const val KEY_STORE_LIMIT = "store_limit"
        private const val KEY_STORE_ATTRIBUTES_LIMIT = "store_attributes_limit"
        private const val KEY_IDLING_TIME_THRESHOLD_MS = "idling_time_threshold_ms"
    }

    private fun parseTraces(json: JSONObject) {
        // A "traces" value that is present but not a JSON object makes optJSONObject return null,
        // so nothing is written or reset.
        json.optJSONObject(KEY_TRACES)?.also {
            // check if app flows is enabled in server settings
            val featureEnabled = it.optBoolean(KEY_ENABLED, false)
            configurationProvider.featureEnabled = featureEnabled

            // A missing "enabled" flag counts as false; reset then clears every stored setting,
            // including the flag just written, and return leaves parseTraces.
            if (featureEnabled.not()) {
                reset()
                return
            }

            applyTraceSettings(json = it)
        }
    }

    private fun applyTraceSettings(json: JSONObject) {
        configurationProvider.apply {
            // Each missing or unparsable key falls back to the same default the store uses, so a
            // partial payload still overwrites all five values.
            attributesEnabled = json.optBoolean(KEY_ATTR_ENABLED, true)
            requestLimit = json.optInt(KEY_LIMIT_PER_REQUEST, 200)
            storeLimit = json.optInt(KEY_STORE_LIMIT, 1000)
            attributesStoreLimit = json.optInt(KEY_STORE_ATTRIBUTES_LIMIT, 5)
            idlingTimeThresholdMs = json.optInt(KEY_IDLING_TIME_THRESHOLD_MS, 60000)
        }
    }

    private fun handleNullConfiguration() {
        APMLogger.logSDKProtected("Can't parse app flow configurations, object is null.")
        reset()
    }

    @Suppress("IgnoredReturnValue")
    override fun parseConfiguration(json: JSONObject?) {
        // A null payload is logged and resets every stored setting, as a payload that lacks
        // "traces" does.
        if (json == null) return handleNullConfiguration()
        runCatching {
            json.takeIf { it.has(KEY_TRACES) }?.also {
                parseTraces(json = it)
            } ?: handleNullConfiguration()
        }.onFailure {
            val message = constructErrorMessage(null, it)
            InstabugCore.reportError(it, message)
            BelmetorSDKLogger.e("BELMETOR-Core", message, it)
        }
    }

    override fun reset() {
        configurationProvider.reset()
    }
}
