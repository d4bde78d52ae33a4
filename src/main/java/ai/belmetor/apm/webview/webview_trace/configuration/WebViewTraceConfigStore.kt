/*
 * Keeps WebView trace settings in preference-backed properties, each created with a default value.
 * Request and store limits pass through the limit applier on every read, while the other values
 * are returned as stored. The enabled property is true only when the APM settings, the external
 * WebView monitoring flag, the persisted feature flag and the in-memory SDK flag are all true.
 */
package ai.belmetor.apm.webview.webview_trace.configuration

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.configuration.PreferencePropertyFactory
import ai.belmetor.library.util.LimitConstraintApplier
import ai.belmetor.library.webview.configurations.ExternalWebViewConfigurationsProvider

/**
 * WebViewTraceConfigStore is a class that stores the configs (limits)
 * received for webview traces
 */
internal class WebViewTraceConfigStore(
    private val apmConfig: ApmSettings,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: PreferencePropertyFactory,
    private val externalWebViewConfigurationsProvider: ExternalWebViewConfigurationsProvider
) : TraceConfigurations {

    // Internal fields backed by SharedPreferences.
    private val featureEnabledProperty = preferencePropertyFactory
        .createProperty(FEATURE_ENABLED_KEY, false)
    /**
     * The defaults 200 here, and 1000 and 2000 below, match the fallbacks the parser uses for
     * absent JSON keys.
     */
    private val requestLimitProperty = preferencePropertyFactory
        .createProperty(REQUEST_LIMIT_KEY, 200)
    private val storeLimitProperty = preferencePropertyFactory
        .createProperty(STORE_LIMIT_KEY, 1000)
    private val maxCallbackThresholdProperty = preferencePropertyFactory.createProperty(
        MAX_CALLBACK_THRESHOLD_KEY,
        2000
    )
    private val partialEnabledProperty = preferencePropertyFactory
        .createProperty(PARTIAL_ENABLED_KEY, false)

    /**
     * Stored as a Float, so the parser converts its Double 0.75 default before writing it.
     */
    private val partialPercentageProperty = preferencePropertyFactory
        .createProperty(PARTIAL_PERCENTAGE_KEY, 0.75f)

    /**
     * Held only in memory, unlike the other settings, so it starts true for each new instance and
     * reset leaves it unchanged.
     */
    private var sdkEnabled = true

    private var _requestLimit by requestLimitProperty
    private var _storeLimit by storeLimitProperty

    private var internalFeatureEnabled by featureEnabledProperty

    private var internalMaxCallbackThresholdMs by maxCallbackThresholdProperty
    private var internalIsPartialViewEnabled by partialEnabledProperty
    private var internalPartialViewPercentage by partialPercentageProperty

    // Exposed flags.
    fun isWebViewMonitoringEnabled(): Boolean {
        return externalWebViewConfigurationsProvider.getWebViewMonitoringEnabled()
    }

    override fun isFeatureEnabled(): Boolean = internalFeatureEnabled

    override fun setFeatureEnabled(enabled: Boolean) {
        internalFeatureEnabled = enabled
    }

    override fun isSdkEnabled(): Boolean = sdkEnabled

    override fun setSdkEnabled(enabled: Boolean) {
        sdkEnabled = enabled
    }

    /**
     * setRequestLimit stores the raw value, and the limit applier's constraints are applied on
     * each read instead; getStoreLimit works the same way.
     */
    override fun getRequestLimit(): Int = limitApplier.applyConstraints(_requestLimit)

    override fun setRequestLimit(requestLimit: Int) {
        this._requestLimit = requestLimit
    }

    override fun getStoreLimit(): Int = limitApplier.applyConstraints(_storeLimit)

    override fun setStoreLimit(storeLimit: Int) {
        this._storeLimit = storeLimit
    }

    override fun setMaxCallbackThresholdMs(maxCallbackThresholdMs: Int) {
        internalMaxCallbackThresholdMs = maxCallbackThresholdMs
    }

    override fun getMaxCallbackThresholdMs(): Int = internalMaxCallbackThresholdMs

    override fun isPartialViewEnabled() = internalIsPartialViewEnabled

    override fun setPartialViewEnabled(enabled: Boolean) {
        internalIsPartialViewEnabled = enabled
    }

    override fun getPartialViewPercentage(): Float = internalPartialViewPercentage

    override fun setPartialViewPercentage(percentage: Float) {
        internalPartialViewPercentage = percentage
    }

    /**
     * Evaluated left to right with short-circuiting: if auto UI traces are off, the later checks,
     * including the external provider call, never run.
     */
    override val enabled: Boolean
        get() = apmConfig.isAutoUiTracesEnabled() &&
            apmConfig.isWebViewTracingEnabled() &&
            isWebViewMonitoringEnabled() &&
            isFeatureEnabled() &&
            isSdkEnabled()

    /**
     * Clears all six persisted properties; sdkEnabled is not touched and keeps its current value.
     */
    override fun reset() {
        featureEnabledProperty.clear()
        requestLimitProperty.clear()
        storeLimitProperty.clear()
        maxCallbackThresholdProperty.clear()
        partialEnabledProperty.clear()
        partialPercentageProperty.clear()
    }

    companion object {
        /**
         * Every key below is built from this prefix plus its own suffix.
         */
        private const val SHARED_PREFS_BASE_KEY = "key_web_view_trace"
        private const val FEATURE_ENABLED_KEY = "${SHARED_PREFS_BASE_KEY}_feature_enabled"
        private const val REQUEST_LIMIT_KEY = "${SHARED_PREFS_BASE_KEY}_request_limit"
        private const val STORE_LIMIT_KEY = "${SHARED_PREFS_BASE_KEY}_store_limit"
        private const val MAX_CALLBACK_THRESHOLD_KEY = "${SHARED_PREFS_BASE_KEY}_max_callback_threshold"
        private const val PARTIAL_ENABLED_KEY = "${SHARED_PREFS_BASE_KEY}_partial_feature_enabled"
        private const val PARTIAL_PERCENTAGE_KEY = "${SHARED_PREFS_BASE_KEY}_partial_view_percentage"
    }
}
