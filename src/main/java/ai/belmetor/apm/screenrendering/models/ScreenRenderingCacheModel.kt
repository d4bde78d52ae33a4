/*
 * Cache row for one screen rendering with summed slow and frozen durations. Its frame lists stay
 * null unless a caller assigns them.
 */
package ai.belmetor.apm.screenrendering.models

internal data class ScreenRenderingCacheModel(
    val id: Long = 0,
    val uiTraceId: Long,
    val startTime: Long,
    val duration: Long,
    val slowFramesTotalDurations: Long,
    val frozenFramesTotalDurations: Long,
    var slowFrames: List<JankFrameCacheModel>? = null,
    var frozenFrames: List<JankFrameCacheModel>? = null,
)
