/*
 * Persists fragment spans and tags each row with the app launch id the provider holds at insert
 * time. Reads return a session's spans in insertion order, with their row ids.
 */
package ai.belmetor.apm.cache.handler.fragments

import ai.belmetor.apm.fragment.FragmentSpan
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.library.SpanIDProvider
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import android.content.ContentValues

/** Rows carry the APM session and the app launch they were measured in. */
class FragmentCacheHandlerImpl(
    private val logger: InternalApmLogger,
    private val databaseManager: DatabaseManager,
    private val appLaunchIdProvider: SpanIDProvider,
) : FragmentCacheHandler {

    /**
     * Any failure, including opening the database, is logged and gives -1 instead of a row id.
     */
    override fun insert(span: FragmentSpan): Long = runCatching {
        databaseManager.openDatabase().insert(TABLE, null, ContentValues().apply {
            put("name", span.name)
            put("start_time", span.startTimeMicro)
            put("duration", span.durationMicro)
            put("session_id", span.sessionId)
            put("app_launch_id", appLaunchIdProvider.spanId)
        })
    }.onFailure { logger.logError("Fragment spans database error", it) }.getOrDefault(-1L)

    /**
     * Rows are ordered by id, so spans come back in the order they were inserted.
     */
    override fun getFragments(sessionId: String): List<FragmentSpan> =
        databaseManager.openDatabase().query(TABLE, null, "session_id = ?", arrayOf(sessionId), null, null, "id")?.use { cursor ->
            generateSequence { cursor.takeIf { it.moveToNext() } }.map {
                // The session id comes from the argument rather than the row; app_launch_id is
                // stored but not read back.
                FragmentSpan(
                    it.getString(it.getColumnIndexOrThrow("name")),
                    it.getLong(it.getColumnIndexOrThrow("start_time")),
                    it.getLong(it.getColumnIndexOrThrow("duration")),
                    sessionId,
                    id = it.getLong(it.getColumnIndexOrThrow("id")),
                )
            }.toList()
        } ?: emptyList()

    private companion object {
        const val TABLE = "apm_fragment_spans"
    }
}
