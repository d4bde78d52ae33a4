/*
 * Running frame totals for one UI trace, with slow and frozen frames kept in separate lists.
 */
package ai.belmetor.apm.screenrendering.models

/**
 * `duration` stays null until a caller sets it, and the mapper reads null as 0.
 */
internal data class BelmetorAggregatedFrameData @JvmOverloads constructor(
    val startTimeStamp: Long,
    val startTimeInMicros: Long,
    var duration: Long? = null,
    val slowFrames: MutableList<JankFrame> = mutableListOf(),
    val frozenFrames: MutableList<JankFrame> = mutableListOf(),
    var slowFramesTotalDuration: Long = 0,
    var frozenFramesTotalDuration: Long = 0,
)
