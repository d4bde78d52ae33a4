/*
 * Declares per-screen-name storage of loading captures: screens are created or ensured under a UI
 * trace id, take stage, final-stage and plain captures, and are ended one by one, finished
 * together or removed.
 */
package ai.belmetor.apm.screenloading.repo;

import ai.belmetor.apm.model.EventTimeMetricCapture;

public interface ScreenLoadingRepository {
    void createScreen(String screenName, long uiTraceId);
    void ensureScreen(String screenName, long uiTraceId);
    void endScreen(String screenName);
    void finishAllScreens();
    void removeAllScreens();
    void addStageMetric(String screenName, EventTimeMetricCapture timeMetric, int stage);
    void addFinalStage(String screenName, EventTimeMetricCapture timeMetric);

    /**
     * False when the screen is not tracked.
     */
    boolean tryAddCapture(String screenName, EventTimeMetricCapture timeMetric);
}
