/*
 * Holds one stored span row; sessionId is null when that column held NULL.
 */
package ai.belmetor.apm.customspans.model

internal data class CustomSpanCacheModel(
    val id: Long,
    val name: String,
    val startTimeMicro: Long,
    val durationMicro: Long,
    val appLaunchId: String,
    val sessionId: Long?,
)
