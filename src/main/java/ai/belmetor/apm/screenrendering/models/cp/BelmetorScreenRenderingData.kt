/*
 * Groups a trace id with slow and frozen frame duration totals and a list of per-frame data.
 */
package ai.belmetor.apm.screenrendering.models.cp

internal data class BelmetorScreenRenderingData(
    var traceId: Long = 0,
    var slowFramesTotalDuration: Long = 0L,
    var frozenFramesTotalDuration: Long = 0L,
    var frameData : List<BelmetorFrameData> = emptyList(),

)
