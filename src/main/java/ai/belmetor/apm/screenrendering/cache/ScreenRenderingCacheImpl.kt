package ai.belmetor.apm.screenrendering.cache

import ai.belmetor.apm.cache.handler.session.SessionMetaDataCacheHandler
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.screenrendering.calculator.FrameMetricsCalculator.Companion.FROZEN_FRAME_TIME_THRESHOLD_MICROS
import ai.belmetor.apm.screenrendering.mappers.ScreenRenderingCacheMapper
import ai.belmetor.apm.screenrendering.models.FrameTrimmingParams
import ai.belmetor.apm.screenrendering.models.JankFrameCacheModel
import ai.belmetor.apm.screenrendering.models.ScreenRenderingWrapper
import ai.belmetor.apm.screenrendering.models.cp.BelmetorScreenRenderingData

/**
 * Stores each screen-rendering record and then its jank frames. After every batch it updates the
 * session counters and trims stored frames, first within the session and then across the whole
 * store.
 */
internal class ScreenRenderingCacheImpl(
    private val screenRenderingCacheHandler: ScreenRenderingCache,
    private val configurationProvider: ApmSettings,
    private val sessionMetaDataCacheHandler: SessionMetaDataCacheHandler
) : ScreenRenderingCacheListener {

    /**
     * Persists a batch of jank frames belonging to a screen-rendering record,
     * then applies the configured retention policy for the current session.
     *
     * @param screenRenderingId The ID of the parent screen rendering record these frames
     * belong to; passed to the cache handler when inserting the frames.
     * @param frames The jank frames to insert.
     * @param frozen `true` if [frames] contains frozen frames, `false` for slow frames. This
     * selects which counter and which trimming criteria are used below.
     *
     * If the current session is available after insertion:
     * - For frozen frames, [applyFrameTrimming] is called with the configured
     * [ApmSettings.frozenFramesRequestLimit] and [ApmSettings.frozenFramesStoreLimit]. Increments the session's
     * frozen-frame total and dropped counters via [sessionMetaDataCacheHandler].
     * - For slow frames, [applyFrameTrimming] is called with the configured
     * [ApmSettings.slowFramesRequestLimit] and [ApmSettings.slowFramesStoreLimit]. Increments the session's
     * slow-frame total and dropped counters via [sessionMetaDataCacheHandler].
     */
    private fun cacheFrames(screenRenderingId: Long, frames: List<JankFrameCacheModel>, frozen: Boolean) {
        val insertedFrames = screenRenderingCacheHandler.insertJankFrames(frames, screenRenderingId)
        // With no current session the frames stay inserted, but no counting or trimming happens
        // for them.
        val currentSession = ApmServiceLocator.getSessionHandler().getCurrentSession()
        if (currentSession != null) {
            if (frozen) {
                applyFrameTrimming(FrameTrimmingParams(currentSession, true, insertedFrames, configurationProvider.frozenFramesRequestLimit, configurationProvider.frozenFramesStoreLimit, sessionMetaDataCacheHandler::addToFrozenFramesTotalCount, sessionMetaDataCacheHandler::addToFrozenFramesDroppedCount))
            } else {
                applyFrameTrimming(FrameTrimmingParams(currentSession, false, insertedFrames, configurationProvider.slowFramesRequestLimit, configurationProvider.slowFramesStoreLimit, sessionMetaDataCacheHandler::addToSlowFramesTotalCount, sessionMetaDataCacheHandler::addToSlowFramesDroppedCount))
            }
        }
    }

    private fun applyFrameTrimming(params: FrameTrimmingParams) {
        val sessionId: String = params.session.id
        // The total is raised by this batch before trimming. The dropped count that follows is
        // therefore measured against a total that already includes these frames.
        params.onTotalFramesCount(sessionId, params.insertedFrames)
        val deletedFrames = screenRenderingCacheHandler.deleteJankFramesForSession(sessionId, params.requestLimit, params.frozen, FROZEN_FRAME_TIME_THRESHOLD_MICROS)
        // The dropped counter is only touched when the session-scoped delete removed something.
        if (deletedFrames > 0) {
            params.onDroppedFramesCount(sessionId, deletedFrames)
        }

        // This pass takes no session id, so the store limit applies to frames of the given kind in
        // every session. Frames removed here are not added to any dropped counter.
        screenRenderingCacheHandler.deleteJankFrames(params.storeLimit, params.frozen, FROZEN_FRAME_TIME_THRESHOLD_MICROS)
    }

    override fun save(
        screenRenderingData: BelmetorScreenRenderingData,
        startTimeMicro: Long,
        endTimeMicro: Long
    ) {
        val screenRenderingCacheModel = ScreenRenderingCacheMapper.fromScreenRenderingData(screenRenderingData, startTimeMicro, endTimeMicro - startTimeMicro)
        val screenRenderingId = screenRenderingCacheHandler.insertScreenRendering(screenRenderingCacheModel)
        // -1 means the parent record was not inserted, so no frames are stored against a missing
        // record.
        if (screenRenderingId == -1L) return

        val slowFrames = mutableListOf<JankFrameCacheModel>()
        val frozenFrames = mutableListOf<JankFrameCacheModel>()
        // Here a frame is frozen by duration alone. The calculator also requires the frame to be
        // slow.
        screenRenderingData.frameData.forEach {
            val frameCache = ScreenRenderingCacheMapper.fromFrameData(it, screenRenderingId)
            // Frames lasting at least 700 ms (in microseconds) count as frozen.
            if (frameCache.duration >= FROZEN_FRAME_TIME_THRESHOLD_MICROS) {
                frozenFrames.add(frameCache)
            } else {
                slowFrames.add(frameCache)
            }
        }
        // Slow frames are cached before frozen ones. An empty group is skipped, so it triggers no
        // counting or trimming.
        if (slowFrames.isNotEmpty()) {
            cacheFrames(screenRenderingId, slowFrames, false)
        }
        if (frozenFrames.isNotEmpty()) {
            cacheFrames(screenRenderingId, frozenFrames, true)
        }
    }

    override fun save(wrapper: ScreenRenderingWrapper) {
        val screenRenderingCacheModel = ScreenRenderingCacheMapper.toScreenRenderingCacheModel(wrapper)
        val screenRenderingId = screenRenderingCacheHandler.insertScreenRendering(screenRenderingCacheModel)
        if (screenRenderingId == -1L) return

        // The frames are copied with toList() before mapping, and the emptiness check runs on that
        // copy.
        wrapper.aggregatedData.slowFrames.toList().also { slowFrames ->
            if (slowFrames.isNotEmpty()) {
                cacheFrames(screenRenderingId, ScreenRenderingCacheMapper.toJankFrameCacheModels(slowFrames, screenRenderingId), false)
            }
        }
        wrapper.aggregatedData.frozenFrames.toList().also { frozenFrames ->
            if (frozenFrames.isNotEmpty()) {
                cacheFrames(screenRenderingId, ScreenRenderingCacheMapper.toJankFrameCacheModels(frozenFrames, screenRenderingId), true)
            }
        }
    }
}
