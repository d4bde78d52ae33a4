package ai.belmetor.apm.cache.handler.networklog

import ai.belmetor.apm.model.APMNetworkLog

/** Stores network logs under their APM session, within the per-session limit. */
interface NetworkLogRecorder {
    fun record(log: APMNetworkLog)

    fun getLogs(sessionId: String): List<APMNetworkLog>

    fun clear()

    /** Applies the current per-session limit to every stored session. */
    fun trim()
}
