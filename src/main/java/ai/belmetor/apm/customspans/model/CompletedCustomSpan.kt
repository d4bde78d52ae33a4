/*
 * Holds a finished span's name, start time and duration, both in microseconds.
 */
package ai.belmetor.apm.customspans.model

internal data class CompletedCustomSpan(
    val name: String,
    val startTimeMicro: Long,
    val durationMicro: Long,
)
