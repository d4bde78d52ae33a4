package ai.belmetor.apm.uitrace.model

/**
 * End-of-trace data: [frameCount] holds the refresh rate, [timeStampMicro] the wall-clock end.
 */
data class UiTraceScreenModel(
    val screenName: String,
    val screenClassName: String,
    val frameCount: Int,
    val timeStampMicro: Long,
) {
    val microTime: Long
        get() = timeStampMicro
}
