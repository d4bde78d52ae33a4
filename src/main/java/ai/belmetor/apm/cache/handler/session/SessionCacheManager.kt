/*
 * Keeps the APM sessions table. Starting a session closes every open row and inserts a new one;
 * later calls mark a row crashed or move rows through sync statuses. Reads turn rows into
 * SessionCacheModel objects. Every read goes through query, which sorts by id ascending and runs a
 * second count of the session's web view traces for each row. Database work runs inside the
 * exception handler, and a read that gets nothing back from it falls back to an empty list.
 */
package ai.belmetor.apm.cache.handler.session

import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.apm.handler.session.SessionHandler
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.internal.utils.stability.handler.exception.ExceptionHandler
import android.content.ContentValues
import android.database.Cursor

/** The rows of the APM sessions table. */
class SessionCacheManager(
    private val exceptionHandler: ExceptionHandler,
    private val logger: InternalApmLogger,
) {
    /**
     * A getter rather than a stored value, so each statement asks the shared DatabaseManager for
     * the database again.
     */
    private val database get() = DatabaseManager.getInstance().openDatabase()

    /** Ends every running session and inserts a running one for the core session. */
    fun startSession(coreSessionId: String, startTime: Long): SessionCacheModel? = exceptionHandler.executeAndGet {
        // Runs before the insert, so only the earlier open rows (end_time 0) take the new start
        // time as their end; the new row is left alone.
        database.update(TABLE, ContentValues().apply { put(END_TIME, startTime) }, "$END_TIME = 0", null)
        val values = ContentValues().apply {
            put(CORE_SESSION_ID, coreSessionId)
            put(START_TIME, startTime)
        }
        // insert gives -1 when the row was not added; then no model is built and the error below
        // is logged.
        database.insert(TABLE, null, values).takeIf { it != -1L }
            ?.let { SessionCacheModel(it.toString(), coreSessionId, startTime, 0, false) }
    } ?: null.also { logger.logError("Could not start an APM session") }

    /**
     * toSession reads crashed back as true only when the column holds 1.
     */
    fun markCrashed(id: String) = update("$ID = ?", arrayOf(id), ContentValues().apply { put(CRASHED, 1) })

    fun setStatus(ids: List<String>, status: Int) {
        // An empty list changes nothing. Otherwise there is one placeholder per id: ["3", "5"]
        // gives id IN (?, ?).
        if (ids.isEmpty()) return
        update("$ID IN (${ids.joinToString { "?" }})", ids.toTypedArray(), ContentValues().apply { put(SYNC_STATUS, status) })
    }

    /**
     * Moves every row in fromStatus to toStatus at once.
     */
    fun setStatus(fromStatus: Int, toStatus: Int) =
        update("$SYNC_STATUS = ?", arrayOf(fromStatus.toString()), ContentValues().apply { put(SYNC_STATUS, toStatus) })

    fun getSessionsWithStatus(status: Int): List<SessionCacheModel> =
        query("$SYNC_STATUS = ?", arrayOf(status.toString()))

    /** The first ended session after [afterId] that waits for sync. */
    fun getNextEndedSession(afterId: String): SessionCacheModel? = query(
        "$ID > ? AND $END_TIME > 0 AND $SYNC_STATUS = ?",
        arrayOf(afterId, SessionHandler.SYNC_STATUS_READY.toString()),
        1,
    ).firstOrNull()

    fun getSessionsOfCoreSessions(coreSessionIds: List<String>): List<SessionCacheModel> =
        if (coreSessionIds.isEmpty()) emptyList()
        else query("$CORE_SESSION_ID IN (${coreSessionIds.joinToString { "?" }})", coreSessionIds.toTypedArray())

    /**
     * Matches either the APM id or the core session id, and returns the APM id of the lowest
     * matching row.
     */
    fun findSessionId(sessionId: String): String? =
        query("$ID = ? OR $CORE_SESSION_ID = ?", arrayOf(sessionId, sessionId), 1).firstOrNull()?.id

    private fun update(selection: String, args: Array<String>, values: ContentValues) {
        exceptionHandler.execute { database.update(TABLE, values, selection, args) }
    }

    /**
     * The sequence stops when the cursor has no next row or once limit rows are taken; a null
     * cursor gives an empty list.
     */
    private fun query(selection: String, args: Array<String>, limit: Int = Int.MAX_VALUE): List<SessionCacheModel> =
        exceptionHandler.executeAndGet {
            database.query(TABLE, null, selection, args, null, null, "$ID ASC").use { cursor ->
                generateSequence { cursor?.takeIf { it.moveToNext() }?.toSession() }.take(limit).toList()
            }
        } ?: emptyList()

    private fun Cursor.toSession() = SessionCacheModel(
        getLong(getColumnIndexOrThrow(ID)).toString(),
        getString(getColumnIndexOrThrow(CORE_SESSION_ID)),
        getLong(getColumnIndexOrThrow(START_TIME)),
        getLong(getColumnIndexOrThrow(END_TIME)),
        getInt(getColumnIndexOrThrow(CRASHED)) == 1,
    ).also { it.webViewCount = countWebViews(it.id) }

    private fun countWebViews(sessionId: String): Int = database.query(
        "apm_web_view_trace", arrayOf("COUNT(*)"),
        "ui_trace_id IN (SELECT id FROM apm_ui_traces WHERE session_id = ?)", arrayOf(sessionId), null, null, null,
    ).use { if (it != null && it.moveToFirst()) it.getInt(0) else 0 }

    companion object {
        const val TABLE = "apm_sessions"
        const val ID = "id"
        const val CORE_SESSION_ID = "core_session_id"
        const val START_TIME = "start_time"
        const val END_TIME = "end_time"
        const val CRASHED = "crashed"
        const val SYNC_STATUS = "sync_status"
    }
}
