package ai.belmetor.apm.configuration;

/**
 * Settings contract for APM. Many members are one-sided: some switches and timeouts can only be
 * set through this type, and others can only be read.
 */
public interface ApmSettings {

    void setScreenLoadingEnabled(boolean enabled);
    boolean isScreenLoadingEnabled();

    boolean isNetworkTracingEnabled();
    void setNetworkTracingEnabled(boolean enabled);

    boolean isColdStartEnabled();
    boolean isApmNetworkingEnabled();

    long getSyncInterval();
    void setSyncInterval(long interval);

    boolean isActivityTracingEnabled();
    void setActivityTracingEnabled(boolean enabled);
    boolean isHotAppLaunchAvailable();
    void setHotAppLaunchAvailable(boolean available);
    boolean isBackgroundSyncEnabled();
    void setFragmentTracingEnabled(boolean enabled);
    void setDatabaseTracingEnabled(boolean enabled);

    /**
     * These timeouts have no getters here, so a caller cannot read back what it set through this
     * interface.
     */
    void setWebViewTimeout(long timeout);
    void setScreenLoadTimeout(long timeout);
    void setNetworkTimeout(long timeout);
    void setSessionTimeout(long timeout);

    long getLastSyncTime();
    void setLastSyncTime(long time);

    void setCrashReportingEnabled(boolean enabled);

    void setAnrCaptureEnabled(boolean enabled);
    boolean isUiTracingEnabled();

    boolean isSessionReplayEnabled();
    void setSessionReplayEnabled(boolean enabled);

    long getMemoryThreshold();
    void setMemoryThreshold(long threshold);

    long getBatteryThreshold();
    void setBatteryThreshold(long level);

    boolean isViewHierarchyEnabled();
    void setViewHierarchyEnabled(boolean enabled);

    boolean isReproStepsEnabled();
    void setReproStepsEnabled(boolean enabled);

    long getStorageThreshold();
    void setStorageThreshold(long threshold);

    long getUploadInterval();
    void setUploadInterval(long interval);

    boolean isScreenshotCaptureEnabled();
    void setScreenshotCaptureEnabled(boolean enabled);

    boolean isSlowRenderEnabled();
    void setSlowRenderEnabled(boolean enabled);

    boolean isFrozenFrameEnabled();

    boolean isExternalTraceEnabled();
    void setExternalTraceEnabled(boolean enabled);

    boolean isAppLaunchEnabled();
    void setAppLaunchEnabled(boolean enabled);

    boolean isAnrDetectionEnabled();
    void setAnrDetectionEnabled(boolean enabled);
    boolean isScreenLoadingSdkEnabled();

    boolean isEndScreenLoadingFeatureEnabled();
    void setEndScreenLoadingFeatureEnabled(boolean enabled);

    boolean isWebViewTracingEnabled();

    boolean isPersistentCacheEnabled();
    void setPersistentCacheEnabled(boolean enabled);

    boolean isSdkLogEnabled();

    long getCacheSize();
    void setCacheSize(long size);

    /**
     * This long maximum batch size is a separate member from the int getBatchSize/setBatchSize
     * pair further down; setting one does not touch the other through this contract.
     */
    long getMaxBatchSize();
    void setMaxBatchSize(long size);

    long getRetryInterval();
    void setRetryInterval(long interval);

    /**
     * This is separate from getRetryCount/setRetryCount, which use int.
     */
    long getMaxRetries();
    void setMaxRetries(long retries);

    void setUserStepsTrackingEnabled(boolean enabled);
    boolean isUserStepsTrackingEnabled();

    void setEncryptionEnabled(boolean enabled);
    boolean isEncryptionEnabled();

    boolean isCompressionEnabled();
    long getNetworkTimeoutMs();
    void setCompressionEnabled(boolean enabled);

    boolean isLocationTrackingEnabled();
    void setDebugModeEnabled(boolean enabled);
    boolean isDebugModeEnabled();

    int getLogLevel();
    void setLogLevel(int level);

    int getLogVerbosity();

    void setConsoleLoggingEnabled(boolean enabled);
    void setVerboseLoggingEnabled(boolean enabled);
    void setFileLoggingEnabled(boolean enabled);

    boolean isPushNotificationEnabled();
    void setPushNotificationEnabled(boolean enabled);

    void setTraceTimeout(long timeout);
    void setAppLaunchTimeout(long timeout);
    void setAutoMaskingEnabled(boolean enabled);
    void setBackgroundSyncEnabled(boolean enabled);
    void flushPendingData();

    /**
     * These string-keyed lookups fix no rule for unknown or null keys; that behaviour belongs to
     * the implementation.
     */
    long getCachedLong(String key);
    long getDurationFor(String key);
    void setDurationFor(String key, long limit);

    boolean isFeatureFlagEnabled(String flag);
    boolean isModuleEnabled(String module);
    boolean isSettingEnabled(String setting);
    boolean isExperimentEnabled(String experiment);

    void setSamplingRate(long rate);
    void setPollIntervalSeconds(int seconds);

    boolean isAutoDetectEnabled();
    void setAutoDetectEnabled(boolean enabled);

    boolean isHybridModeEnabled();
    void setHybridModeEnabled(boolean enabled);

    boolean isOfflineModeEnabled();
    void resetToDefaults();
    void setMaxRecordsCount(int count);
    int getMaxRecordsCount();
    void clearCache();

    void setEncryptedStorageEnabled(boolean enabled);
    boolean isEncryptedStorageEnabled();

    int getRetryCount();
    int getBatchSize();

    void setDebugOverlayEnabled(boolean enabled);
    void setRetryCount(int count);
    void setBatchSize(int size);
    boolean isDebugOverlayEnabled();

    void resetState();
    void endSession();
    void beginSession();

    void setPrivacyMaskingEnabled(boolean enabled);
    boolean isPrivacyMaskingEnabled();

    boolean isW3CNetworkExternalTraceIdEnabled();

    /**
     * Generated and captured W3C trace ids each have an "available" query and an "enabled" query,
     * so each answers two separate questions.
     */
    boolean isAttachingGeneratedW3CExternalTraceIdFeatureAvailable();
    boolean isAttachingGeneratedW3CExternalTraceIdEnabled();

    boolean isAttachingCapturedW3CExternalTraceIdFeatureAvailable();
    boolean isAttachingCapturedW3CExternalTraceIdEnabled();

    boolean isScreenRecordingEnabled();

    boolean isTraceContextEnabled();
}
