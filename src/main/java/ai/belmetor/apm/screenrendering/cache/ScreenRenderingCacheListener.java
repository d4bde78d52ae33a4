package ai.belmetor.apm.screenrendering.cache;

import ai.belmetor.apm.screenrendering.models.cp.BelmetorScreenRenderingData;
import ai.belmetor.apm.screenrendering.models.ScreenRenderingWrapper;

public interface ScreenRenderingCacheListener {

    void onWrapperReady(ScreenRenderingWrapper data);

    /**
     * Receives raw rendering data tagged with its trace and session ids.
     */
    void onScreenRenderingData(BelmetorScreenRenderingData screenRenderingData, long traceId, long sessionId);
}
