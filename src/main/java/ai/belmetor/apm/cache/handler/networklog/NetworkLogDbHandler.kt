package ai.belmetor.apm.cache.handler.networklog

import ai.belmetor.apm.model.APMNetworkLog

/** Reads and trims the stored network logs. */
interface NetworkLogDbHandler {
    fun getLogs(sessionId: String): List<APMNetworkLog>

    /**
     * Keeps the newest [limit] logs of the session, or of every session when [sessionId] is null.
     * @return the number of logs deleted
     */
    fun trim(sessionId: String?, limit: Long): Int
}
