package ai.belmetor.apm.model

/**
 * A read-only view of one finished request, handed to the app's network trace listeners.
 * startTime is in microseconds and duration in milliseconds.
 */
class NetworkTrace(
    val url: String?,
    val method: String?,
    val responseCode: Int,
    val startTime: Long?,
    val duration: Long,
    val requestContentType: String?,
    val responseContentType: String?,
    val errorMessage: String?,
) {
    constructor(log: APMNetworkLog) : this(
        log.url, log.method, log.responseCode, log.startTime, log.totalDuration,
        log.requestContentType, log.responseContentType, log.errorMessage,
    )
}
