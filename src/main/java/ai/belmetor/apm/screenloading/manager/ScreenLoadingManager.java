/*
 * Declares the screen-loading feature contract: starting it, with or without the enabled check,
 * reacting to state changes, caching traces, ending a UI trace, and reporting loading metrics,
 * durations and staged timings.
 */
package ai.belmetor.apm.screenloading.manager;

import ai.belmetor.apm.model.EventTimeMetricCapture;

import java.util.Map;

public interface ScreenLoadingManager {
    void startFeatureIfEnabled();
    void startFeature();
    void onFeatureStateChanged();
    void cacheTraces();
    void reportScreenLoadingMetric(Class<Object> screenClass, EventTimeMetricCapture capture);
    void reportScreenLoadingDuration(Long timeStampMicro, Long uiTraceId);
    /**
     * Ties a staged timing to an existing UI trace by its id.
     */
    void reportScreenLoadingTiming(Long startTimeMicro, Long durationMicro, Long uiTraceId, Map<String, Long> stages);
    /**
     * This form is keyed by screen name and makes its own UI trace.
     */
    void reportNamedScreenLoadingTiming(String screenName, Long startTimeMicro, Long durationMicro, Map<String, Long> stages);
    void onUiTraceEnded();
}
