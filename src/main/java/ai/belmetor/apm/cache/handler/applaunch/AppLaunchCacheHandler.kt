package ai.belmetor.apm.cache.handler.applaunch

import ai.belmetor.apm.cache.model.CacheRecord

/** The app launches table: one row per launch record, linked to its APM session. */
interface AppLaunchCacheHandler {
    /** The new row id, or -1. */
    fun insert(record: CacheRecord, sessionId: String?): Long
    fun update(id: Long, record: CacheRecord)
    fun delete(id: Long)
    fun getAppLaunches(sessionId: String): List<CacheRecord>
}
