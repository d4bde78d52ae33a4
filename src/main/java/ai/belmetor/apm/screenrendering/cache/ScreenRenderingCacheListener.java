package ai.belmetor.apm.screenrendering.cache;

import ai.belmetor.apm.screenrendering.models.cp.BelmetorScreenRenderingData;
import ai.belmetor.apm.screenrendering.models.ScreenRenderingWrapper;

public interface ScreenRenderingCacheListener {

    void save(ScreenRenderingWrapper wrapper);

    /**
     * Saves rendering data reported by the cross-platform layer for a UI trace that ran from
     * startTimeMicro to endTimeMicro.
     */
    void save(BelmetorScreenRenderingData screenRenderingData, long startTimeMicro, long endTimeMicro);
}
