/*
 * Declares the read and write contract for APM configuration: on/off flags per tracing area,
 * request and store limits, timeouts, sync timing, logging options, key-based lookups and session
 * and cache lifecycle calls. Most areas come as a Feature flag and an Sdk flag, and some also have
 * a bare Enabled getter with no setter here. The interface holds no state; every value lives in
 * the implementing class.
 */
package ai.belmetor.apm.configuration;

public interface ApmSettings {

    /**
     * Availability has its own getter and setter; isApmSdkEnabled and isApmEnabled are separate
     * reads, and this interface defines no relation between the three.
     */
    void setApmFeatureAvailable(boolean enabled);
    boolean isApmFeatureAvailable();

    boolean isApmSdkEnabled();
    void setApmSdkEnabled(boolean enabled);

    /**
     * Read-only here: no setApmEnabled is declared, so callers cannot set this value through the
     * interface.
     */
    boolean isApmEnabled();

    /**
     * Like getLastSyncTime, the interval is a plain long, and this interface fixes no unit for it.
     */
    long getSyncInterval();
    void setSyncInterval(long interval);

    boolean isColdAppLaunchFeatureEnabled();
    void setColdAppLaunchFeatureEnabled(boolean enabled);
    boolean isHotAppLaunchFeatureEnabled();
    void setHotAppLaunchFeatureEnabled(boolean enabled);
    /**
     * The matching setter, setWarmAppLaunchSdkEnabled, is declared further down beside the
     * warm-launch feature flag.
     */
    boolean isWarmAppLaunchSdkEnabled();
    /**
     * Fragment and database tracing are write-only here, with setters but no getters.
     */
    void setFragmentTracingEnabled(boolean enabled);
    void setDatabaseTracingEnabled(boolean enabled);

    /**
     * These timeouts have no getters here, so a caller cannot read back what it set through this
     * interface; the screen-rendering tolerance is read through getScreenRenderingTolerance.
     */
    void setWebViewTimeout(long timeout);
    void setScreenLoadTimeout(long timeout);
    void setScreenRenderingTolerance(long tolerance);
    void setSessionTimeout(long timeout);

    long getLastSyncTime();
    void setLastSyncTime(long time);

    /**
     * The cold and hot launch Sdk flags have setters only, with no matching getters declared.
     */
    void setColdAppLaunchSdkEnabled(boolean enabled);

    void setHotAppLaunchSdkEnabled(boolean enabled);
    boolean isNetworkFeatureEnabled();

    /**
     * No setter exists for this read; setNetworkFeatureEnabled writes the separate flag read by
     * isNetworkFeatureEnabled.
     */
    boolean isNetworkEnabled();
    void setNetworkFeatureEnabled(boolean enabled);

    /**
     * Each trace kind declares its request and store limits as separate long getter and setter
     * pairs, while the fragments request limit is an int.
     */
    long getNetworkLogsRequestLimit();
    void setNetworkLogsRequestLimit(long limit);

    long getRateLimitPeriod();
    void setRateLimitPeriod(long period);

    boolean isGraphQlFeatureEnabled();
    void setGraphQlFeatureEnabled(boolean enabled);

    boolean isGrpcFeatureEnabled();
    void setGrpcFeatureEnabled(boolean enabled);

    long getUiTracesRequestLimit();
    void setUiTracesRequestLimit(long limit);

    long getUiTracesStoreLimit();
    void setUiTracesStoreLimit(long limit);

    boolean isAutoUiTracesSdkEnabled();
    void setAutoUiTracesSdkEnabled(boolean enabled);

    boolean isCustomUiTracesFeatureEnabled();
    void setCustomUiTracesFeatureEnabled(boolean enabled);

    /**
     * Read-only, unlike the auto UI traces Sdk and feature flags, which each have a setter.
     */
    boolean isAutoUiTracesEnabled();

    boolean isScreenLoadingFeatureEnabled();
    void setScreenLoadingFeatureEnabled(boolean enabled);

    boolean isAutoUiTracesFeatureEnabled();
    void setAutoUiTracesFeatureEnabled(boolean enabled);

    boolean isScreenLoadingSdkEnabled();
    void setScreenLoadingSdkEnabled(boolean enabled);

    boolean isEndScreenLoadingFeatureEnabled();
    void setEndScreenLoadingFeatureEnabled(boolean enabled);

    /**
     * Web view tracing is read-only here; only its timeout has a setter.
     */
    boolean isWebViewTracingEnabled();

    boolean isScreenLoadingEnabled();
    void setScreenLoadingEnabled(boolean enabled);

    boolean isSdkLogEnabled();

    long getSlowFramesRequestLimit();
    void setSlowFramesRequestLimit(long limit);

    long getSlowFramesStoreLimit();
    void setSlowFramesStoreLimit(long limit);

    long getFrozenFramesRequestLimit();
    void setFrozenFramesRequestLimit(long limit);

    long getFrozenFramesStoreLimit();
    void setFrozenFramesStoreLimit(long limit);

    void setScreenRenderingFeatureEnabled(boolean enabled);
    boolean isScreenRenderingFeatureEnabled();

    void setScreenRenderingSdkEnabled(boolean enabled);
    boolean isScreenRenderingSdkEnabled();

    boolean isScreenRenderingEnabled();
    long getScreenRenderingTolerance();
    void setScreenRenderingEnabled(boolean enabled);

    boolean isLocationTrackingEnabled();
    void setDebugModeSyncEnabled(boolean enabled);
    boolean isDebugModeSyncEnabled();

    /**
     * The log level is an int pair, but getLogVerbosity has no setter, and the console, verbose
     * and file logging switches are write-only.
     */
    int getLogLevel();
    void setLogLevel(int level);

    int getLogVerbosity();

    void setConsoleLoggingEnabled(boolean enabled);
    void setVerboseLoggingEnabled(boolean enabled);
    void setFileLoggingEnabled(boolean enabled);

    boolean isWarmAppLaunchFeatureEnabled();
    void setWarmAppLaunchFeatureEnabled(boolean enabled);

    /**
     * The trace and app-launch timeouts and auto masking are write-only here, as are the other
     * timeouts.
     */
    void setTraceTimeout(long timeout);
    void setAppLaunchTimeout(long timeout);
    void setAutoMaskingEnabled(boolean enabled);
    void setWarmAppLaunchSdkEnabled(boolean enabled);
    void flushPendingData();

    /**
     * These lookups take String keys, and the accepted keys, launch types, module, setting and
     * experiment names are not defined in this interface.
     */
    long getCachedLong(String key);
    long getAppLaunchesRequestLimit(String launchType);
    void setAppLaunchesRequestLimit(String launchType, long limit);

    boolean isAppLaunchEnabled(String launchType);
    boolean isModuleEnabled(String module);
    boolean isSettingEnabled(String setting);
    boolean isExperimentEnabled(String experiment);

    /**
     * Both are write-only: no getters for the request start time or poll interval are declared.
     */
    void setLastRequestStartedAt(long time);
    void setPollIntervalSeconds(int seconds);

    boolean isRateLimited();
    void setRateLimited(boolean limited);

    boolean isSessionsSyncEnabled();
    void setSessionsSyncEnabled(boolean enabled);

    boolean isOfflineModeEnabled();
    void resetToDefaults();
    void setMaxRecordsCount(int count);
    int getMaxRecordsCount();
    void clearCache();

    void setEncryptedStorageEnabled(boolean enabled);
    boolean isEncryptedStorageEnabled();

    /**
     * The retry count and fragments request limit are int, unlike the long limits elsewhere.
     */
    int getRetryCount();
    int getFragmentsRequestLimit();

    void setFragmentSpansFeatureEnabled(boolean enabled);
    void setRetryCount(int count);
    void setFragmentsRequestLimit(int limit);
    boolean isFragmentSpansFeatureEnabled();

    /**
     * This interface enforces no call order between beginSession, endSession and resetState.
     */
    void resetState();
    void endSession();
    void beginSession();

    void setFragmentSpansSdkEnabled(boolean enabled);
    boolean isFragmentSpansSdkEnabled();

    /**
     * Both W3C trace-id options expose a FeatureAvailable read and an Enabled read. The network
     * external trace id has only an Enabled read, and all of these are read-only.
     */
    boolean isW3CNetworkExternalTraceIdEnabled();

    boolean isAttachingGeneratedW3CExternalTraceIdFeatureAvailable();
    boolean isAttachingGeneratedW3CExternalTraceIdEnabled();

    boolean isAttachingCapturedW3CExternalTraceIdFeatureAvailable();
    boolean isAttachingCapturedW3CExternalTraceIdEnabled();

    boolean isScreenRecordingEnabled();

    boolean isTraceContextEnabled();
}
