package ai.belmetor.apm.configuration

import ai.belmetor.apm.logger.APMLogger
import ai.belmetor.apm.model.LogLevel
import ai.belmetor.apm.preferences.ApmPreferences
import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.util.LimitConstraintApplier
import android.content.SharedPreferences

/**
 * APM settings kept in the module's shared preferences. The app's switches (written through
 * ApmFacade) and the backend ("company account") flags and limits (written by the configuration
 * manager) are stored apart; the feature gates are computed from the flags they combine.
 * Without preferences (no context yet) reads give the defaults and writes are dropped.
 */
class ApmSettingsImpl(
    private val limitApplier: LimitConstraintApplier,
    private val networkConfigProvider: IBGNetworkInterceptionConfigurationProvider?,
    private val preferences: () -> SharedPreferences?,
) : ApmSettings, StateController {

    constructor(limitApplier: LimitConstraintApplier, networkConfigProvider: IBGNetworkInterceptionConfigurationProvider?) :
        this(limitApplier, networkConfigProvider, ApmPreferences::getPreferences)

    @Volatile
    private var state = 0

    private fun bool(key: String, default: Boolean) = preferences()?.getBoolean(KEY + key, default) ?: default
    private fun long(key: String, default: Long) = preferences()?.getLong(KEY + key, default) ?: default
    private fun int(key: String, default: Int) = preferences()?.getInt(KEY + key, default) ?: default
    private fun limit(key: String, default: Long) = limitApplier.applyConstraints(long(key, default).toInt()).toLong()

    private fun put(key: String, value: Any) {
        val editor = preferences()?.edit() ?: return
        when (value) {
            is Boolean -> editor.putBoolean(KEY + key, value)
            is Int -> editor.putInt(KEY + key, value)
            else -> editor.putLong(KEY + key, value as Long)
        }
        editor.apply()
    }

    // APM: available for the account (backend) and enabled by the app
    override fun isScreenLoadingEnabled() = bool("feature_available", false)
    override fun setScreenLoadingEnabled(enabled: Boolean) = put("feature_available", enabled)
    override fun isNetworkTracingEnabled() = bool("sdk_enabled", true)
    override fun setNetworkTracingEnabled(enabled: Boolean) = put("sdk_enabled", enabled)
    override fun isApmNetworkingEnabled() = isNetworkTracingEnabled()
    override fun isColdStartEnabled() = isScreenLoadingEnabled() && isNetworkTracingEnabled()

    // App launches: backend flag, app switch and request limit per type ("cold", "hot", "warm")
    override fun isActivityTracingEnabled() = bool("cold_app_launch_feature_enabled", false)
    override fun setActivityTracingEnabled(enabled: Boolean) = put("cold_app_launch_feature_enabled", enabled)
    override fun isHotAppLaunchAvailable() = bool("hot_app_launch_feature_enabled", false)
    override fun setHotAppLaunchAvailable(available: Boolean) = put("hot_app_launch_feature_enabled", available)
    override fun isPushNotificationEnabled() = bool("warm_app_launch_feature_enabled", false)
    override fun setPushNotificationEnabled(enabled: Boolean) = put("warm_app_launch_feature_enabled", enabled)
    override fun setCrashReportingEnabled(enabled: Boolean) = put("cold_app_launch_sdk_enabled", enabled)
    override fun setAnrCaptureEnabled(enabled: Boolean) = put("hot_app_launch_sdk_enabled", enabled)
    override fun setBackgroundSyncEnabled(enabled: Boolean) = put("warm_app_launch_sdk_enabled", enabled)
    override fun isBackgroundSyncEnabled() = bool("warm_app_launch_sdk_enabled", true)
    override fun getDurationFor(key: String?) = limit("${key}_app_launches_request_limit", DEFAULT_REQUEST_LIMIT)
    override fun setDurationFor(key: String?, limit: Long) = put("${key}_app_launches_request_limit", limit)

    /** The app-launch gate of a launch type ("cold", "hot", "warm"): APM, the backend flag and the app's switch. */
    override fun isFeatureFlagEnabled(flag: String?) = isColdStartEnabled() && when (flag) {
        "cold" -> isActivityTracingEnabled() && bool("cold_app_launch_sdk_enabled", true)
        "hot" -> isHotAppLaunchAvailable() && bool("hot_app_launch_sdk_enabled", true)
        "warm" -> isPushNotificationEnabled() && isBackgroundSyncEnabled()
        else -> false
    }

    // UI traces
    override fun isAppLaunchEnabled() = bool("auto_ui_traces_feature_enabled", false)
    override fun setAppLaunchEnabled(enabled: Boolean) = put("auto_ui_traces_feature_enabled", enabled)
    override fun isScreenshotCaptureEnabled() = bool("auto_ui_traces_sdk_enabled", true)
    override fun setScreenshotCaptureEnabled(enabled: Boolean) = put("auto_ui_traces_sdk_enabled", enabled)
    override fun isFrozenFrameEnabled() = isColdStartEnabled() && isAppLaunchEnabled() && isScreenshotCaptureEnabled()
    override fun isSlowRenderEnabled() = bool("custom_ui_traces_feature_enabled", false)
    override fun setSlowRenderEnabled(enabled: Boolean) = put("custom_ui_traces_feature_enabled", enabled)
    override fun getStorageThreshold() = limit("ui_traces_request_limit", DEFAULT_REQUEST_LIMIT)
    override fun setStorageThreshold(threshold: Long) = put("ui_traces_request_limit", threshold)
    override fun getUploadInterval() = limit("ui_traces_store_limit", DEFAULT_STORE_LIMIT)
    override fun setUploadInterval(interval: Long) = put("ui_traces_store_limit", interval)

    // Screen loading (its gate also needs Auto UI traces); web views trace on the same gate
    override fun isExternalTraceEnabled() = bool("screen_loading_feature_enabled", false)
    override fun setExternalTraceEnabled(enabled: Boolean) = put("screen_loading_feature_enabled", enabled)
    override fun isAnrDetectionEnabled() = bool("screen_loading_sdk_enabled", true)
    override fun setAnrDetectionEnabled(enabled: Boolean) = put("screen_loading_sdk_enabled", enabled)
    override fun isScreenLoadingSdkEnabled() = isAnrDetectionEnabled()
    override fun isPersistentCacheEnabled() = isFrozenFrameEnabled() && isExternalTraceEnabled() && isAnrDetectionEnabled()
    override fun setPersistentCacheEnabled(enabled: Boolean) = setExternalTraceEnabled(enabled)
    override fun isWebViewTracingEnabled() = isPersistentCacheEnabled()
    override fun isEndScreenLoadingFeatureEnabled() = bool("end_screen_loading_feature_enabled", false)
    override fun setEndScreenLoadingFeatureEnabled(enabled: Boolean) = put("end_screen_loading_feature_enabled", enabled)

    // Screen rendering
    override fun isUserStepsTrackingEnabled() = bool("screen_rendering_feature_enabled", false)
    override fun setUserStepsTrackingEnabled(enabled: Boolean) = put("screen_rendering_feature_enabled", enabled)
    override fun isEncryptionEnabled() = bool("screen_rendering_sdk_enabled", true)
    override fun setEncryptionEnabled(enabled: Boolean) = put("screen_rendering_sdk_enabled", enabled)
    override fun isCompressionEnabled() = isColdStartEnabled() && isUserStepsTrackingEnabled() && isEncryptionEnabled()
    override fun setCompressionEnabled(enabled: Boolean) = setUserStepsTrackingEnabled(enabled)
    override fun getNetworkTimeoutMs() = long("screen_rendering_tolerance", 0)
    override fun setNetworkTimeout(timeout: Long) = put("screen_rendering_tolerance", timeout)
    override fun getCacheSize() = limit("slow_frames_request_limit", DEFAULT_REQUEST_LIMIT)
    override fun setCacheSize(size: Long) = put("slow_frames_request_limit", size)
    override fun getMaxBatchSize() = limit("slow_frames_store_limit", DEFAULT_STORE_LIMIT)
    override fun setMaxBatchSize(size: Long) = put("slow_frames_store_limit", size)
    override fun getRetryInterval() = limit("frozen_frames_request_limit", DEFAULT_REQUEST_LIMIT)
    override fun setRetryInterval(interval: Long) = put("frozen_frames_request_limit", interval)
    override fun getMaxRetries() = limit("frozen_frames_store_limit", DEFAULT_STORE_LIMIT)
    override fun setMaxRetries(retries: Long) = put("frozen_frames_store_limit", retries)

    // Fragment spans (the app's switch is off until set)
    override fun isDebugOverlayEnabled() = bool("fragment_spans_feature_enabled", false)
    override fun setDebugOverlayEnabled(enabled: Boolean) = put("fragment_spans_feature_enabled", enabled)
    override fun isPrivacyMaskingEnabled() = bool("fragment_spans_sdk_enabled", false)
    override fun setPrivacyMaskingEnabled(enabled: Boolean) = put("fragment_spans_sdk_enabled", enabled)
    override fun getBatchSize() = limit("fragments_request_limit", DEFAULT_REQUEST_LIMIT).toInt()
    override fun setBatchSize(size: Int) = put("fragments_request_limit", size.toLong())
    
    // Network logs: backend flag, its gate, GraphQL and gRPC capture, request limit
    override fun isUiTracingEnabled() = bool("network_feature_enabled", false)
    override fun isSessionReplayEnabled() = isColdStartEnabled() && isUiTracingEnabled()
    override fun setSessionReplayEnabled(enabled: Boolean) = put("network_feature_enabled", enabled)
    override fun isViewHierarchyEnabled() = bool("graphql_feature_enabled", false)
    override fun setViewHierarchyEnabled(enabled: Boolean) = put("graphql_feature_enabled", enabled)
    override fun isReproStepsEnabled() = bool("grpc_feature_enabled", false)
    override fun setReproStepsEnabled(enabled: Boolean) = put("grpc_feature_enabled", enabled)
    override fun getMemoryThreshold() = limit("network_logs_request_limit", DEFAULT_REQUEST_LIMIT)
    override fun setMemoryThreshold(threshold: Long) = put("network_logs_request_limit", threshold)
    // The W3C trace-id features are the core's; each id kind is attached when available and W3C ids are on.
    override fun isW3CNetworkExternalTraceIdEnabled() = networkConfigProvider?.isW3CNetworkExternalTraceIdEnabled() ?: false
    override fun isAttachingGeneratedW3CExternalTraceIdFeatureAvailable() =
        networkConfigProvider?.isAttachingGeneratedW3CExternalTraceIdAvailable() ?: false
    override fun isAttachingGeneratedW3CExternalTraceIdEnabled() =
        isW3CNetworkExternalTraceIdEnabled() && isAttachingGeneratedW3CExternalTraceIdFeatureAvailable()
    override fun isAttachingCapturedW3CExternalTraceIdFeatureAvailable() =
        networkConfigProvider?.isAttachingCapturedW3CExternalTraceIdAvailable() ?: false
    override fun isAttachingCapturedW3CExternalTraceIdEnabled() =
        isW3CNetworkExternalTraceIdEnabled() && isAttachingCapturedW3CExternalTraceIdFeatureAvailable()

    // Session sync (interval in seconds, times in ms); a rate limit holds from the last request's
    // start for the period the server gave (seconds)
    override fun isHybridModeEnabled() = bool("sessions_sync_enabled", true)
    override fun setHybridModeEnabled(enabled: Boolean) = put("sessions_sync_enabled", enabled)
    override fun getSyncInterval() = long("sync_interval", DEFAULT_SYNC_INTERVAL)
    override fun setSyncInterval(interval: Long) = put("sync_interval", interval)
    override fun getLastSyncTime() = long("last_sync_time", 0)
    override fun setLastSyncTime(time: Long) = put("last_sync_time", time)
    override fun isDebugModeEnabled() = bool("debug_mode_sync_enabled", false)
    override fun setDebugModeEnabled(enabled: Boolean) = put("debug_mode_sync_enabled", enabled)
    override fun setSamplingRate(rate: Long) = put("last_request_started_at", rate)
    override fun getBatteryThreshold() = long("rate_limit_period", 0)
    override fun setBatteryThreshold(level: Long) = put("rate_limit_period", level)
    override fun isAutoDetectEnabled(): Boolean {
        val startedAt = long("last_request_started_at", 0)
        return startedAt != 0L && System.currentTimeMillis() < startedAt + getBatteryThreshold() * 1000
    }
    override fun setAutoDetectEnabled(enabled: Boolean) { if (!enabled) setSamplingRate(0) }

    // Logging
    override fun getLogLevel() = int("log_level", LogLevel.DEFAULT).also { APMLogger.logLevel = it }
    override fun setLogLevel(level: Int) {
        put("log_level", level)
        APMLogger.logLevel = level
    }
    override fun getLogVerbosity() = getLogLevel()
    override fun isSdkLogEnabled() = getLogLevel() != LogLevel.NONE
    override fun setConsoleLoggingEnabled(enabled: Boolean) = put("console_logging_enabled", enabled)
    override fun setVerboseLoggingEnabled(enabled: Boolean) = put("verbose_logging_enabled", enabled)
    override fun setFileLoggingEnabled(enabled: Boolean) = put("file_logging_enabled", enabled)

    // Members no caller reads: stored under their own names, or fixed answers
    override fun setFragmentTracingEnabled(enabled: Boolean) = put("fragment_tracing_enabled", enabled)
    override fun setDatabaseTracingEnabled(enabled: Boolean) = put("database_tracing_enabled", enabled)
    override fun setWebViewTimeout(timeout: Long) = put("web_view_timeout", timeout)
    override fun setScreenLoadTimeout(timeout: Long) = put("screen_load_timeout", timeout)
    override fun setSessionTimeout(timeout: Long) = put("session_timeout", timeout)
    override fun setTraceTimeout(timeout: Long) = put("trace_timeout", timeout)
    override fun setAppLaunchTimeout(timeout: Long) = put("app_launch_timeout", timeout)
    override fun setAutoMaskingEnabled(enabled: Boolean) = put("auto_masking_enabled", enabled)
    override fun setPollIntervalSeconds(seconds: Int) = put("poll_interval", seconds)
    override fun getCachedLong(key: String?) = long(key ?: "", 0)
    override fun isModuleEnabled(module: String?) = bool(module ?: "", false)
    override fun isSettingEnabled(setting: String?) = bool(setting ?: "", false)
    override fun isExperimentEnabled(experiment: String?) = false
    override fun setMaxRecordsCount(count: Int) = put("max_records_count", count)
    override fun getMaxRecordsCount() = int("max_records_count", DEFAULT_STORE_LIMIT.toInt())
    override fun setEncryptedStorageEnabled(enabled: Boolean) = put("encrypted_storage_enabled", enabled)
    override fun isEncryptedStorageEnabled() = bool("encrypted_storage_enabled", false)
    override fun getRetryCount() = int("retry_count", 0)
    override fun setRetryCount(count: Int) = put("retry_count", count)
    override fun isLocationTrackingEnabled() = false
    override fun isOfflineModeEnabled() = false
    override fun isScreenRecordingEnabled() = false
    override fun isTraceContextEnabled() = false
    override fun flushPendingData() = Unit
    override fun clearCache() = resetToDefaults()

    /** Removes every value stored here; the other stores' keys in the same file stay. */
    override fun resetToDefaults() {
        val prefs = preferences() ?: return
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith(KEY) }.forEach { editor.remove(it) }
        editor.apply()
    }

    // Session-watch state (StateController)
    override fun setState(state: Int) { this.state = state }
    override fun getState() = state
    override fun clearState() { state = 0 }
    override fun release() = clearState()
    override fun resetState() = clearState()
    override fun beginSession() = setState(1)
    override fun endSession() = clearState()

    private companion object {
        const val KEY = "key_apm_"
        const val DEFAULT_REQUEST_LIMIT = 200L
        const val DEFAULT_STORE_LIMIT = 1000L
        const val DEFAULT_SYNC_INTERVAL = 30L
    }
}
