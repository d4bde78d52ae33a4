package ai.belmetor.apm.screenrendering.cache;

import ai.belmetor.apm.screenrendering.models.ScreenRenderingCacheModel;

import java.util.List;

public interface ScreenRenderingCache {
    long insert(ScreenRenderingCacheModel cacheModel);

    /**
     * Updates by trace id string; the overload below targets a numeric entry id. Both are scoped
     * by session id.
     */
    int update(String traceId, long slowFrozenFrameCount, boolean isInitialTrace, long sessionId);
    int update(long entryId, boolean hasValidData, long sessionId);

    ScreenRenderingCacheModel findById(long id);

    int deleteByIds(List<Long> ids, long sessionId);

    void clear();
}
