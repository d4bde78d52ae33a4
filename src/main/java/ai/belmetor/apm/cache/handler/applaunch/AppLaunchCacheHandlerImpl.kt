/*
 * Persists app launch records, writing and reading every field under the same column names. When
 * the database cannot be opened, insert returns -1, update and delete do nothing, and reads give
 * an empty list.
 */
package ai.belmetor.apm.cache.handler.applaunch

import ai.belmetor.apm.cache.model.CacheRecord
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import android.content.ContentValues
import org.json.JSONObject

/** Stores each field of the record as its writer set it; the attributes as a JSON object. */
class AppLaunchCacheHandlerImpl : AppLaunchCacheHandler {
    /**
     * Opened anew on each access; any exception while getting or opening the database becomes
     * null.
     */
    private val database get() = runCatching { DatabaseManager.getInstance().openDatabase() }.getOrNull()

    private fun CacheRecord.toValues() = ContentValues().also {
        it.put("name", name)
        it.put("label", label)
        it.put("timestamp", timestamp)
        it.put("duration", duration)
        it.put("end_time", endTime)
        // Null attributes are stored as an empty object, so they read back as an empty map rather
        // than null.
        it.put("attributes", JSONObject(attributes ?: emptyMap<String, String>()).toString())
    }

    /**
     * Only insert sets session_id; update rewrites the other columns and leaves the row's session
     * as it was.
     */
    override fun insert(record: CacheRecord, sessionId: String?): Long =
        database?.insert(TABLE, null, record.toValues().apply { put("session_id", sessionId) }) ?: -1L

    override fun update(id: Long, record: CacheRecord) {
        database?.update(TABLE, record.toValues(), "id = ?", arrayOf(id.toString()))
    }

    override fun delete(id: Long) {
        database?.delete(TABLE, "id = ?", arrayOf(id.toString()))
    }

    override fun getAppLaunches(sessionId: String): List<CacheRecord> =
        database?.query(TABLE, null, "session_id = ?", arrayOf(sessionId), null, null, "id")?.use { cursor ->
            generateSequence { cursor.takeIf { it.moveToNext() } }.map {
                CacheRecord().apply {
                    name = it.getString(it.getColumnIndexOrThrow("name"))
                    label = it.getString(it.getColumnIndexOrThrow("label"))
                    timestamp = it.getLong(it.getColumnIndexOrThrow("timestamp"))
                    duration = it.getLong(it.getColumnIndexOrThrow("duration"))
                    endTime = it.getLong(it.getColumnIndexOrThrow("end_time"))
                    val json = JSONObject(it.getString(it.getColumnIndexOrThrow("attributes")))
                    attributes = json.keys().asSequence().associateWith(json::getString)
                }
            }.toList()
        } ?: emptyList()

    private companion object {
        const val TABLE = "apm_app_launches"
    }
}
