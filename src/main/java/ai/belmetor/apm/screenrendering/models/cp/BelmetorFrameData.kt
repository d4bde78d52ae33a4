/*
 * Holds one frame's start timestamp and duration, both defaulting to zero.
 */
package ai.belmetor.apm.screenrendering.models.cp

internal data class BelmetorFrameData(
    var startTimeTimestamp: Long = 0,
    var duration: Long = 0
)
