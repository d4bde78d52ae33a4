package ai.belmetor.apm.screenrendering.repo;

import android.view.Window;

public interface ScreenRenderingRepository {
    void startRendering(
            String screenName,
            Window window,
            String uiTraceId,
            long sessionId,
            long sessionStartTimeMicros,
            long uiTraceStartTimeMicros
    );
    /**
     * End times are boxed Longs and may be passed as null, unlike the primitive session id and
     * start times.
     */
    void updateRendering(String uiTraceId, long sessionId, Long endTimeMicros);
    void stopRendering(
            String screenName,
            String uiTraceId,
            long sessionId,
            Long endTimeMicros
    );
    void release();
    void clear();

    void discard(String id);
}
