package ai.belmetor.apm.handler.networklog

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.networkinterception.v2.attribute.TraceAttribute

interface NetworkLogHandler {
    /** Sanitizes the log, attaches the attributes and stores it, unless capture is off or paused. */
    fun handle(log: APMNetworkLog, attributes: List<TraceAttribute>?)

    fun getNetworkLogs(sessionId: String): List<APMNetworkLog>

    /** Deletes the stored logs. */
    fun clear()

    /** New logs are kept out until [resume]. */
    fun pause()

    fun resume()

    /** Capture back to its start state: enabled and not paused. */
    fun reset()

    fun enable()

    /** Stops capture and deletes the stored logs. */
    fun disable()

    /** Applies the current per-session limit to the stored logs. */
    fun flush()
}
