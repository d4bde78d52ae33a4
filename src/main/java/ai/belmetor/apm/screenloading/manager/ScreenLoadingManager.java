package ai.belmetor.apm.screenloading.manager;

import ai.belmetor.apm.model.EventTimeMetricCapture;

import java.util.Map;

public interface ScreenLoadingManager {
    void startTracking();
    void stopTracking();
    void clear();
    void pause();
    void resume();
    void trackScreen(Class<?> view, EventTimeMetricCapture capture);
    void endScreenLoading(Long screenLoadingStartMicros, Long endTime);
    void reportScreenLoading(
            Long duration, Long startTimeInMicro, Long screenStartTimeMicro, Map<String,Object> metadata
    );
    /**
     * This overload is keyed by screen name rather than a screen start time; the other parameters
     * match the first form.
     */
    void reportScreenLoading(
            String screenName, Long duration, Long startTimeInMicro, Map<String,Object> metadata
    );
}
