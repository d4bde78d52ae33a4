/*
 * Turns live screen rendering data, either a wrapper's aggregated frame data or the `Belmetor*`
 * data classes, into cache rows for a screen rendering and its jank frames. Screen rendering rows
 * are always built with id 0. Jank frame rows get their parent id only from the caller's argument,
 * so the caller must already know the parent row's id before mapping the frames.
 */
package ai.belmetor.apm.screenrendering.mappers

import ai.belmetor.apm.screenrendering.models.JankFrame
import ai.belmetor.apm.screenrendering.models.JankFrameCacheModel
import ai.belmetor.apm.screenrendering.models.ScreenRenderingCacheModel
import ai.belmetor.apm.screenrendering.models.ScreenRenderingWrapper
import ai.belmetor.apm.screenrendering.models.cp.BelmetorFrameData
import ai.belmetor.apm.screenrendering.models.cp.BelmetorScreenRenderingData

internal object ScreenRenderingCacheMapper {

    @JvmStatic
    fun toScreenRenderingCacheModel(screenRenderingWrapper: ScreenRenderingWrapper): ScreenRenderingCacheModel =
        with(screenRenderingWrapper) {
            // A duration still unset (null) becomes 0. The `slowFrames` and `frozenFrames` lists
            // are left null here.
            ScreenRenderingCacheModel(
                id = 0,
                uiTraceId = this.uiTraceId,
                startTime = this.aggregatedData.startTimeStamp,
                duration = this.aggregatedData.duration ?: 0L,
                slowFramesTotalDurations = this.aggregatedData.slowFramesTotalDuration,
                frozenFramesTotalDurations = this.aggregatedData.frozenFramesTotalDuration,
            )
        }

    /**
     * Every frame gets the same parent id; an empty list maps to an empty list.
     */
    @JvmStatic
    fun toJankFrameCacheModels(jankFrames: List<JankFrame>, id: Long) =
        jankFrames.map { toJankFrameCacheModel(id, it) }

    /**
     * Start time and duration come from the arguments rather than from the data object. Only the
     * trace id and the two totals are read from it.
     */
    @JvmStatic
    fun fromScreenRenderingData(
        screenRenderingData: BelmetorScreenRenderingData,
        startTime: Long,
        duration: Long,
    ) = ScreenRenderingCacheModel(
        id = 0,
        uiTraceId = screenRenderingData.traceId,
        startTime = startTime,
        duration = duration,
        slowFramesTotalDurations = screenRenderingData.slowFramesTotalDuration,
        frozenFramesTotalDurations = screenRenderingData.frozenFramesTotalDuration,
    )

    /**
     * The frame row's own id keeps its default of 0.
     */
    @JvmStatic
    fun fromFrameData(frameData: BelmetorFrameData, screenRenderingId: Long) =
        JankFrameCacheModel(
            screenRenderingId = screenRenderingId,
            startTime = frameData.startTimeTimestamp,
            duration = frameData.duration,
        )

    /**
     * Called by `toJankFrameCacheModels` once per frame.
     */
    fun toJankFrameCacheModel(screenRenderingId: Long, jankFrame: JankFrame) =
        JankFrameCacheModel(
            screenRenderingId = screenRenderingId,
            startTime = jankFrame.startTime,
            duration = jankFrame.duration,
        )
}
