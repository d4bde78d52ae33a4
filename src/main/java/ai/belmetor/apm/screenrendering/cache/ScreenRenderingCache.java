package ai.belmetor.apm.screenrendering.cache;

import ai.belmetor.apm.screenrendering.models.JankFrameCacheModel;
import ai.belmetor.apm.screenrendering.models.ScreenRenderingCacheModel;

import java.util.List;

public interface ScreenRenderingCache {
    long insertScreenRendering(ScreenRenderingCacheModel screenRenderingCacheModel);

    int insertJankFrames(List<JankFrameCacheModel> jankFrameCacheModels, long screenRenderingId);

    /**
     * The rendering of one UI trace with its slow and frozen frames, or null.
     */
    ScreenRenderingCacheModel getScreenRenderingByTraceId(long traceId);

    /**
     * Trims one side of the frozen threshold to the newest frames, per session or over the whole
     * store; both return the number of deleted rows.
     */
    int deleteJankFramesForSession(String sessionID, long maxJankFramesPerSession, boolean trimEnd, long durationThreshold);
    int deleteJankFrames(long maxJankFramesPerSession, boolean trimEnd, long durationThreshold);

    void deleteAllScreenRendering();
}
