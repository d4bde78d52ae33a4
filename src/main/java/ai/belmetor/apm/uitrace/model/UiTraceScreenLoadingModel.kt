package ai.belmetor.apm.uitrace.model

/**
 * Start-of-trace data. [startTimestamp] is the UI trace id, [timeStampMicro] the wall-clock start
 * and [microTime] the monotonic start, in microseconds.
 */
data class UiTraceScreenLoadingModel(
    val startTimestamp: Long,
    val timeStampMicro: Long,
    val microTime: Long,
    val batteryLevel: Int,
    val isPowerSaveMode: Boolean?,
    val screenOrientation: String?,
    val screenName: String,
    val screenTitle: String,
    val isFromCache: Boolean,
)
