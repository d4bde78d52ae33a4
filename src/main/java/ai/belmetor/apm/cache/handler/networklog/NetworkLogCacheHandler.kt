package ai.belmetor.apm.cache.handler.networklog

import ai.belmetor.apm.model.APMNetworkLog

/** Writes network logs to the store. */
interface NetworkLogCacheHandler {
    /** @return the row id, or -1 when the log was not stored */
    fun insert(log: APMNetworkLog, sessionId: String): Long

    fun deleteAll()
}
