package ai.belmetor.apm.screenrendering.repo;

import android.view.Window;

public interface ScreenRenderingRepository {
    void startCapture(
            String keyIdentifier,
            Window window,
            String screenName,
            long startTimeStamp,
            long startTimeInMicros,
            long uiTraceId
    );
    /**
     * End times in microseconds may be passed as null; the wall-clock end is used then.
     */
    void updateCapture(String keyIdentifier, String screenName, long endTimeStamp, Long endTimeInMicros);
    void stopCapture(String keyIdentifier, long endTimeStamp, Long endTimeInMicros);
    void discardCapture(String keyIdentifier);
    void flushAll();
    void stopAll();
}
