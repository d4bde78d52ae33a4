/*
 * Parses a features-fetched response and passes the resulting object on in a fixed order: settings
 * first, then network interception values, then listeners. Listeners therefore run after the
 * settings have been updated. The APM gate is read before and after the update to detect a backend
 * switch-off.
 */
package ai.belmetor.apm.configuration

import ai.belmetor.apm.ApmFacade
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.logger.APMLogger
import ai.belmetor.apm.networkinterception.configuration.NetworkInterceptionConfigurations
import org.json.JSONException
import org.json.JSONObject

/**
 * Applies the "apm" object of the features-fetched response: the backend flags and limits into
 * [settings], the interception values into [networkConfig], then the same object to every
 * listener. A key that is absent takes its default; a missing or unreadable object is replaced by
 * the fallback. When the backend turns APM off, running work is ended as on `setApmEnabled(false)`.
 */
class ConfigurationsManagerImpl(
    private val settings: ApmSettings,
    private val networkConfig: NetworkInterceptionConfigurations?,
    private val listeners: DependencyProvider<Array<ConfigurationListener>>,
    private val fallback: DependencyProvider<JSONObject>,
    private val facade: ApmFacade,
) : ConfigurationsManager {

    override fun onFeaturesFetched(response: String?) {
        // A null response, an unparsable one or one without an "apm" object all end in fallback().
        // Only JSONException is caught, and it is logged.
        val apm = try {
            response?.let { JSONObject(it).optJSONObject("apm") }
        } catch (e: JSONException) {
            APMLogger.logSDKWarning("error in parsing APM configuration")
            null
        } ?: fallback()
        // Read before applying, so the check at the end reacts only to a change from on to off.
        val wasEnabled = settings.isApmEnabled
        applySettings(apm)
        networkConfig?.let { applyNetwork(it, apm) }
        listeners().forEach { it.parseConfiguration(apm) }
        // Runs last, after every listener has parsed the new object.
        if (wasEnabled && !settings.isApmEnabled) facade.resetFeatures()
    }

    private fun applySettings(apm: JSONObject) = with(settings) {
        // Request limits read "<key>_limit_per_request" with a default of 200, and store limits
        // read "<key>_store_limit" with 1000. For example, limit("ui_traces") reads
        // ui_traces_limit_per_request.
        fun limit(key: String) = apm.optLong("${key}_limit_per_request", REQUEST_LIMIT)
        fun storeLimit(key: String) = apm.optLong("${key}_store_limit", STORE_LIMIT)
        setApmFeatureAvailable(apm.optBoolean("enabled", false))
        setColdAppLaunchFeatureEnabled(apm.optBoolean("cold_app_launch_enabled", false))
        setHotAppLaunchFeatureEnabled(apm.optBoolean("hot_app_launch_enabled", false))
        setWarmAppLaunchFeatureEnabled(apm.optBoolean("warm_app_launch_enabled", false))
        // Each launch type stores its own limit. For example, "hot" reads
        // hot_app_launches_limit_per_request.
        listOf("cold", "hot", "warm").forEach { setAppLaunchesRequestLimit(it, limit("${it}_app_launches")) }
        setAutoUiTracesFeatureEnabled(apm.optBoolean("ui_traces_enabled", false))
        setCustomUiTracesFeatureEnabled(apm.optBoolean("custom_ui_traces_enabled", false))
        uiTracesRequestLimit = limit("ui_traces")
        uiTracesStoreLimit = storeLimit("ui_traces")
        setScreenLoadingFeatureEnabled(apm.optBoolean("screen_loading_enabled", false))
        setEndScreenLoadingFeatureEnabled(apm.optBoolean("end_screen_loading_enabled", false))
        setScreenRenderingFeatureEnabled(apm.optBoolean("screen_rendering_enabled", false))
        setScreenRenderingTolerance(apm.optLong("screen_rendering_tolerance", 0))
        slowFramesRequestLimit = limit("slow_frames")
        slowFramesStoreLimit = storeLimit("slow_frames")
        frozenFramesRequestLimit = limit("frozen_frames")
        frozenFramesStoreLimit = storeLimit("frozen_frames")
        setFragmentSpansFeatureEnabled(apm.optBoolean("fragment_spans_enabled", false))
        // The long is narrowed to Int here, and the settings widen it again when storing.
        fragmentsRequestLimit = limit("fragment_spans").toInt()
        setNetworkFeatureEnabled(apm.optBoolean("network_enabled", false))
        setGraphQlFeatureEnabled(apm.optBoolean("graphql_enabled", false))
        setGrpcFeatureEnabled(apm.optBoolean("grpc_enabled", false))
        networkLogsRequestLimit = limit("network_logs")
        setSessionsSyncEnabled(apm.optBoolean("sessions_sync_enabled", true))
        // An absent interval is stored as 30.
        syncInterval = apm.optLong("sync_interval", SYNC_INTERVAL)
        setDebugModeSyncEnabled(apm.optBoolean("debug_mode_enabled", false))
    }

    private fun applyNetwork(config: NetworkInterceptionConfigurations, apm: JSONObject) {
        config.setKeywordSanitizationEnabled(apm.optBoolean("keyword_sanitization_enabled", true))
        val keywords = apm.optJSONArray("sanitization_keywords")
        // A missing keyword array restores the interception defaults. A present array, even an
        // empty one, replaces the ignored keys with its entries as strings collected into a set,
        // so duplicates collapse.
        if (keywords == null) config.applyDefaults() else config.setIgnoredKeys((0 until keywords.length()).map { keywords.optString(it) }.toSet())
        config.setNetworkSpansEnabled(apm.optBoolean("network_spans_enabled", false))
        // An absent key leaves native interception on, as with keyword sanitization above.
        config.setCpNativeInterceptionEnabled(apm.optBoolean("cp_native_interception_enabled", true))
    }

    private companion object {
        const val REQUEST_LIMIT = 200L
        const val STORE_LIMIT = 1000L
        const val SYNC_INTERVAL = 30L
    }
}
