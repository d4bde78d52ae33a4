package ai.belmetor.apm.screenloading.repo;

import ai.belmetor.apm.model.EventTimeMetricCapture;

public interface ScreenLoadingRepository {
    boolean containsCapture(String screenName, EventTimeMetricCapture capture);

    /**
     * The limit comes with each save rather than being held by this interface.
     */
    void saveCapture(String screenName, EventTimeMetricCapture capture, int screenLoadingLimit);
    
    void updateCapture(String screenName, EventTimeMetricCapture capture);

    void clear();
    void remove(String screenName);
    void setStartTime(String screenName, long time);
    void setEndTime(String screenName, long time);
    void release();
}
