/*
 * Every accessor goes through four private readers and one writer. They prefix keys with KEY and
 * call the preferences supplier on each access, so preferences that appear later are picked up
 * without rebuilding the object. Setters end in apply, so a getter called right after a setter
 * already sees the new value. Gates such as isScreenLoadingEnabled are never stored; each call
 * rereads every flag it combines. The session-watch state lives only in a volatile field and is
 * not persisted.
 */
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

    /**
     * Passes ApmPreferences.getPreferences as the supplier, which is then called again on every
     * read and write.
     */
    constructor(limitApplier: LimitConstraintApplier, networkConfigProvider: IBGNetworkInterceptionConfigurationProvider?) :
        this(limitApplier, networkConfigProvider, ApmPreferences::getPreferences)

    /**
     * Volatile so that a value set on one thread is seen by reads on another. Zero means cleared,
     * and beginSession sets 1.
     */
    @Volatile
    private var state = 0

    /**
     * Each reader returns the default both when there are no preferences and when the key was
     * never written.
     */
    private fun bool(key: String, default: Boolean) = preferences()?.getBoolean(KEY + key, default) ?: default
    private fun long(key: String, default: Long) = preferences()?.getLong(KEY + key, default) ?: default
    private fun int(key: String, default: Int) = preferences()?.getInt(KEY + key, default) ?: default
    /**
     * Reads the stored long, passes it through limitApplier.applyConstraints as an Int and widens
     * the result again. Every limit getter therefore returns the constrained value, not the raw
     * stored one.
     */
    private fun limit(key: String, default: Long) = limitApplier.applyConstraints(long(key, default).toInt()).toLong()

    /**
     * Picks the typed putter by runtime type. Boolean and Int are stored as they are, and anything
     * else is cast to Long, so callers must pass limits and times as Long or the cast throws
     * ClassCastException.
     */
    private fun put(key: String, value: Any) {
        val editor = preferences()?.edit() ?: return
        when (value) {
            is Boolean -> editor.putBoolean(KEY + key, value)
            is Int -> editor.putInt(KEY + key, value)
            else -> editor.putLong(KEY + key, value as Long)
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply()
    }

    // APM: available for the account (backend) and enabled by the app
    override fun isApmFeatureAvailable() = bool("feature_available", false)
    override fun setApmFeatureAvailable(enabled: Boolean) = put("feature_available", enabled)
    /**
     * The app's switch defaults to on while backend availability defaults to off, so APM stays off
     * until the backend reports it available.
     */
    override fun isApmSdkEnabled() = bool("sdk_enabled", true)
    override fun setApmSdkEnabled(enabled: Boolean) = put("sdk_enabled", enabled)
    override fun isApmEnabled() = isApmFeatureAvailable() && isApmSdkEnabled()

    // App launches: backend flag, app switch and request limit per type ("cold", "hot", "warm")
    override fun isColdAppLaunchFeatureEnabled() = bool("cold_app_launch_feature_enabled", false)
    override fun setColdAppLaunchFeatureEnabled(enabled: Boolean) = put("cold_app_launch_feature_enabled", enabled)
    override fun isHotAppLaunchFeatureEnabled() = bool("hot_app_launch_feature_enabled", false)
    override fun setHotAppLaunchFeatureEnabled(enabled: Boolean) = put("hot_app_launch_feature_enabled", enabled)
    override fun isWarmAppLaunchFeatureEnabled() = bool("warm_app_launch_feature_enabled", false)
    override fun setWarmAppLaunchFeatureEnabled(enabled: Boolean) = put("warm_app_launch_feature_enabled", enabled)
    /**
     * The cold and hot app switches have no getters; isAppLaunchEnabled reads their keys directly
     * with a default of true.
     */
    override fun setColdAppLaunchSdkEnabled(enabled: Boolean) = put("cold_app_launch_sdk_enabled", enabled)
    override fun setHotAppLaunchSdkEnabled(enabled: Boolean) = put("hot_app_launch_sdk_enabled", enabled)
    override fun setWarmAppLaunchSdkEnabled(enabled: Boolean) = put("warm_app_launch_sdk_enabled", enabled)
    override fun isWarmAppLaunchSdkEnabled() = bool("warm_app_launch_sdk_enabled", true)
    /**
     * The key is built from launchType as given. For example, "warm" reads
     * key_apm_warm_app_launches_request_limit, and a null type reads
     * key_apm_null_app_launches_request_limit.
     */
    override fun getAppLaunchesRequestLimit(launchType: String?) = limit("${launchType}_app_launches_request_limit", DEFAULT_REQUEST_LIMIT)
    override fun setAppLaunchesRequestLimit(launchType: String?, limit: Long) = put("${launchType}_app_launches_request_limit", limit)

    /** The app-launch gate of a launch type ("cold", "hot", "warm"): APM, the backend flag and the app's switch. */
    override fun isAppLaunchEnabled(launchType: String?) = isApmEnabled() && when (launchType) {
        "cold" -> isColdAppLaunchFeatureEnabled() && bool("cold_app_launch_sdk_enabled", true)
        "hot" -> isHotAppLaunchFeatureEnabled() && bool("hot_app_launch_sdk_enabled", true)
        "warm" -> isWarmAppLaunchFeatureEnabled() && isWarmAppLaunchSdkEnabled()
        else -> false
    }

    // UI traces
    override fun isAutoUiTracesFeatureEnabled() = bool("auto_ui_traces_feature_enabled", false)
    override fun setAutoUiTracesFeatureEnabled(enabled: Boolean) = put("auto_ui_traces_feature_enabled", enabled)
    override fun isAutoUiTracesSdkEnabled() = bool("auto_ui_traces_sdk_enabled", true)
    override fun setAutoUiTracesSdkEnabled(enabled: Boolean) = put("auto_ui_traces_sdk_enabled", enabled)
    /**
     * The app switch only matters when both APM and the backend flag are on.
     */
    override fun isAutoUiTracesEnabled() = isApmEnabled() && isAutoUiTracesFeatureEnabled() && isAutoUiTracesSdkEnabled()
    override fun isCustomUiTracesFeatureEnabled() = bool("custom_ui_traces_feature_enabled", false)
    override fun setCustomUiTracesFeatureEnabled(enabled: Boolean) = put("custom_ui_traces_feature_enabled", enabled)
    /**
     * Unset, this gives the default of 200 after limitApplier has constrained it.
     */
    override fun getUiTracesRequestLimit() = limit("ui_traces_request_limit", DEFAULT_REQUEST_LIMIT)
    override fun setUiTracesRequestLimit(limit: Long) = put("ui_traces_request_limit", limit)
    override fun getUiTracesStoreLimit() = limit("ui_traces_store_limit", DEFAULT_STORE_LIMIT)
    override fun setUiTracesStoreLimit(limit: Long) = put("ui_traces_store_limit", limit)

    // Screen loading (its gate also needs Auto UI traces); web views trace on the same gate
    override fun isScreenLoadingFeatureEnabled() = bool("screen_loading_feature_enabled", false)
    override fun setScreenLoadingFeatureEnabled(enabled: Boolean) = put("screen_loading_feature_enabled", enabled)
    override fun isScreenLoadingSdkEnabled() = bool("screen_loading_sdk_enabled", true)
    override fun setScreenLoadingSdkEnabled(enabled: Boolean) = put("screen_loading_sdk_enabled", enabled)
    /**
     * Screen loading needs the whole auto UI traces gate (APM plus its two flags) in addition to
     * its own two flags.
     */
    override fun isScreenLoadingEnabled() = isAutoUiTracesEnabled() && isScreenLoadingFeatureEnabled() && isScreenLoadingSdkEnabled()
    /**
     * Writes only the backend flag; the app's screen loading switch keeps its value.
     */
    override fun setScreenLoadingEnabled(enabled: Boolean) = setScreenLoadingFeatureEnabled(enabled)
    override fun isWebViewTracingEnabled() = isScreenLoadingEnabled()
    override fun isEndScreenLoadingFeatureEnabled() = bool("end_screen_loading_feature_enabled", false)
    override fun setEndScreenLoadingFeatureEnabled(enabled: Boolean) = put("end_screen_loading_feature_enabled", enabled)

    // Screen rendering
    override fun isScreenRenderingFeatureEnabled() = bool("screen_rendering_feature_enabled", false)
    override fun setScreenRenderingFeatureEnabled(enabled: Boolean) = put("screen_rendering_feature_enabled", enabled)
    override fun isScreenRenderingSdkEnabled() = bool("screen_rendering_sdk_enabled", true)
    override fun setScreenRenderingSdkEnabled(enabled: Boolean) = put("screen_rendering_sdk_enabled", enabled)
    override fun isScreenRenderingEnabled() = isApmEnabled() && isScreenRenderingFeatureEnabled() && isScreenRenderingSdkEnabled()
    /**
     * Writes only the backend flag, the same as setScreenLoadingEnabled.
     */
    override fun setScreenRenderingEnabled(enabled: Boolean) = setScreenRenderingFeatureEnabled(enabled)
    /**
     * An unset tolerance is 0. It is read raw and does not pass through limitApplier.
     */
    override fun getScreenRenderingTolerance() = long("screen_rendering_tolerance", 0)
    override fun setScreenRenderingTolerance(tolerance: Long) = put("screen_rendering_tolerance", tolerance)
    override fun getSlowFramesRequestLimit() = limit("slow_frames_request_limit", DEFAULT_REQUEST_LIMIT)
    override fun setSlowFramesRequestLimit(limit: Long) = put("slow_frames_request_limit", limit)
    override fun getSlowFramesStoreLimit() = limit("slow_frames_store_limit", DEFAULT_STORE_LIMIT)
    override fun setSlowFramesStoreLimit(limit: Long) = put("slow_frames_store_limit", limit)
    override fun getFrozenFramesRequestLimit() = limit("frozen_frames_request_limit", DEFAULT_REQUEST_LIMIT)
    override fun setFrozenFramesRequestLimit(limit: Long) = put("frozen_frames_request_limit", limit)
    override fun getFrozenFramesStoreLimit() = limit("frozen_frames_store_limit", DEFAULT_STORE_LIMIT)
    override fun setFrozenFramesStoreLimit(limit: Long) = put("frozen_frames_store_limit", limit)

    // Fragment spans (the app's switch is off until set)
    override fun isFragmentSpansFeatureEnabled() = bool("fragment_spans_feature_enabled", false)
    override fun setFragmentSpansFeatureEnabled(enabled: Boolean) = put("fragment_spans_feature_enabled", enabled)
    /**
     * Unlike the other app switches, this one defaults to false, so fragment spans need an
     * explicit opt-in.
     */
    override fun isFragmentSpansSdkEnabled() = bool("fragment_spans_sdk_enabled", false)
    override fun setFragmentSpansSdkEnabled(enabled: Boolean) = put("fragment_spans_sdk_enabled", enabled)
    /**
     * Narrowed to Int after the constrained long read. The setter widens to Long, so put stores
     * the value with putLong, matching the long reader.
     */
    override fun getFragmentsRequestLimit() = limit("fragments_request_limit", DEFAULT_REQUEST_LIMIT).toInt()
    override fun setFragmentsRequestLimit(limit: Int) = put("fragments_request_limit", limit.toLong())
    
    // Network logs: backend flag, its gate, GraphQL and gRPC capture, request limit
    override fun isNetworkFeatureEnabled() = bool("network_feature_enabled", false)
    /**
     * Network has no app switch here; the gate is only APM plus the backend flag.
     */
    override fun isNetworkEnabled() = isApmEnabled() && isNetworkFeatureEnabled()
    override fun setNetworkFeatureEnabled(enabled: Boolean) = put("network_feature_enabled", enabled)
    override fun isGraphQlFeatureEnabled() = bool("graphql_feature_enabled", false)
    override fun setGraphQlFeatureEnabled(enabled: Boolean) = put("graphql_feature_enabled", enabled)
    override fun isGrpcFeatureEnabled() = bool("grpc_feature_enabled", false)
    override fun setGrpcFeatureEnabled(enabled: Boolean) = put("grpc_feature_enabled", enabled)
    override fun getNetworkLogsRequestLimit() = limit("network_logs_request_limit", DEFAULT_REQUEST_LIMIT)
    override fun setNetworkLogsRequestLimit(limit: Long) = put("network_logs_request_limit", limit)
    // The W3C trace-id features are the core's; each id kind is attached when available and W3C ids are on.
    override fun isW3CNetworkExternalTraceIdEnabled() = networkConfigProvider?.isW3CNetworkExternalTraceIdEnabled() ?: false
    override fun isAttachingGeneratedW3CExternalTraceIdFeatureAvailable() =
        networkConfigProvider?.isAttachingGeneratedW3CExternalTraceIdAvailable() ?: false
    /**
     * Both attaching gates also require the general W3C switch, so they are off whenever it is
     * off.
     */
    override fun isAttachingGeneratedW3CExternalTraceIdEnabled() =
        isW3CNetworkExternalTraceIdEnabled() && isAttachingGeneratedW3CExternalTraceIdFeatureAvailable()
    override fun isAttachingCapturedW3CExternalTraceIdFeatureAvailable() =
        networkConfigProvider?.isAttachingCapturedW3CExternalTraceIdAvailable() ?: false
    override fun isAttachingCapturedW3CExternalTraceIdEnabled() =
        isW3CNetworkExternalTraceIdEnabled() && isAttachingCapturedW3CExternalTraceIdFeatureAvailable()

    // Session sync (interval in seconds, times in ms); a rate limit holds from the last request's
    // start for the period the server gave (seconds)
    override fun isSessionsSyncEnabled() = bool("sessions_sync_enabled", true)
    override fun setSessionsSyncEnabled(enabled: Boolean) = put("sessions_sync_enabled", enabled)
    override fun getSyncInterval() = long("sync_interval", DEFAULT_SYNC_INTERVAL)
    override fun setSyncInterval(interval: Long) = put("sync_interval", interval)
    override fun getLastSyncTime() = long("last_sync_time", 0)
    override fun setLastSyncTime(time: Long) = put("last_sync_time", time)
    override fun isDebugModeSyncEnabled() = bool("debug_mode_sync_enabled", false)
    override fun setDebugModeSyncEnabled(enabled: Boolean) = put("debug_mode_sync_enabled", enabled)
    override fun setLastRequestStartedAt(time: Long) = put("last_request_started_at", time)
    override fun getRateLimitPeriod() = long("rate_limit_period", 0)
    override fun setRateLimitPeriod(period: Long) = put("rate_limit_period", period)
    /**
     * The limit holds while now is before start plus period, with the period in seconds and the
     * times in ms. For example, a start of 10,000 and a period of 5 give a limit until 15,000. A
     * start of 0 means no limit.
     */
    override fun isRateLimited(): Boolean {
        val startedAt = long("last_request_started_at", 0)
        return startedAt != 0L && System.currentTimeMillis() < startedAt + getRateLimitPeriod() * 1000
    }
    /**
     * Passing true changes nothing; limiting only begins through setLastRequestStartedAt.
     */
    override fun setRateLimited(limited: Boolean) { if (!limited) setLastRequestStartedAt(0) }

    // Logging
    override fun getLogLevel() = int("log_level", LogLevel.DEFAULT).also { APMLogger.logLevel = it }
    override fun setLogLevel(level: Int) {
        put("log_level", level)
        APMLogger.logLevel = level
    }
    override fun getLogVerbosity() = getLogLevel()
    /**
     * Goes through getLogLevel, so this check also updates the global logger's level.
     */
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
    /**
     * Stored with putInt because seconds is an Int.
     */
    override fun setPollIntervalSeconds(seconds: Int) = put("poll_interval", seconds)
    /**
     * These three read any key under the same prefix, so they see values written by the named
     * setters above.
     */
    override fun getCachedLong(key: String?) = long(key ?: "", 0)
    override fun isModuleEnabled(module: String?) = bool(module ?: "", false)
    override fun isSettingEnabled(setting: String?) = bool(setting ?: "", false)
    override fun isExperimentEnabled(experiment: String?) = false
    override fun setMaxRecordsCount(count: Int) = put("max_records_count", count)
    /**
     * Stored and read as an Int, with the store-limit default of 1000 narrowed.
     */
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
    /**
     * Clearing the cache removes every stored APM setting, not only cached data.
     */
    override fun clearCache() = resetToDefaults()

    /** Removes every value stored here; the other stores' keys in the same file stay. */
    override fun resetToDefaults() {
        val prefs = preferences() ?: return
        val editor = prefs.edit()
        // Keys are taken from the snapshot returned by all before removal, and every removal lands
        // together on apply. The in-memory state field is left as it is.
        prefs.all.keys.filter { it.startsWith(KEY) }.forEach { editor.remove(it) }
        editor.apply()
    }

    // Session-watch state (StateController)
    override fun setState(state: Int) { this.state = state }
    override fun getState() = state
    override fun clearState() { state = 0 }
    /**
     * release, resetState and endSession all go back to the cleared state 0.
     */
    override fun release() = clearState()
    override fun resetState() = clearState()
    override fun beginSession() = setState(1)
    override fun endSession() = clearState()

    private companion object {
        const val KEY = "key_apm_"
        // The request and store limit defaults match the ones ConfigurationsManagerImpl writes
        // when the backend omits a limit.
        const val DEFAULT_REQUEST_LIMIT = 200L
        const val DEFAULT_STORE_LIMIT = 1000L
        const val DEFAULT_SYNC_INTERVAL = 30L
    }
}
