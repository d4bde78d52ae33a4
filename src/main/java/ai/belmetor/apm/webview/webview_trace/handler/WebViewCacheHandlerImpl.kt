/*
 * Stores WebView trace rows in the apm_web_view_trace SQLite table, each tied to an apm_ui_traces
 * row through ui_trace_id, and reads, prunes and clears them. Each public method opens the
 * database through the manager, then runs one insert, query or delete inside runCatching. Any
 * failure there is logged and reported as a non-fatal, and the method returns a fallback: -1 for
 * insert, null for reads, 0 for deletes. The mapper turns a model and its UI trace id into
 * ContentValues, and the parser turns a cursor back into models. Pruning keeps the rows with the
 * highest ids, either within one session or across the whole table.
 */
package ai.belmetor.apm.webview.webview_trace.handler

import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.webview.webview_trace.model.WebViewCacheContentMapper
import ai.belmetor.apm.webview.webview_trace.model.WebViewCacheModel
import ai.belmetor.apm.webview.webview_trace.model.WebViewCacheParser
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.parse.Parser
import android.content.ContentValues
import android.database.Cursor

/**
 * SQLite-backed trace persistence implementation using Belmetor's [DatabaseManager].
 *
 * @param databaseManager Database manager used to open the database.
 * @param logger Logger for database errors.
 */
internal class WebViewCacheHandlerImpl(
    private val databaseManager: DatabaseManager,
    private val logger: InternalApmLogger,
    private val mapper: Mapper<Pair<WebViewCacheModel, Long?>, ContentValues> = WebViewCacheContentMapper(),
    private val parser: Parser<Cursor, List<WebViewCacheModel>?> = WebViewCacheParser(),
) : WebViewCacheHandler {
    /**
     * Two-argument form that passes the same default mapper and parser as the primary constructor.
     */
    constructor(databaseManager: DatabaseManager, logger: InternalApmLogger) :
        this(databaseManager, logger, WebViewCacheContentMapper(), WebViewCacheParser())

    /**
     * This call sits outside runCatching in every caller, so an exception thrown while opening
     * reaches the caller rather than being reported.
     */
    private fun openDatabase(): SQLiteDatabaseWrapper {
        return databaseManager.openDatabase()
    }

    /**
     * Builds the WHERE clause used by deleteBySession. It takes three bound arguments in this
     * order: session id, session id, keep count.
     */
    private fun buildSessionFilter(): String {
        val tableName = "apm_web_view_trace"
        val traceIdColumnName = "id"
        val foreignIdColumnName = "ui_trace_id"
        val foreignIdPath = "$tableName.$foreignIdColumnName"
        val traceIdPath = "$tableName.$traceIdColumnName"

        val uiTraceTableName = "apm_ui_traces"
        val foreignIdPropertyName = "id"
        val foreignIdColumnNamePath = "$uiTraceTableName.$foreignIdPropertyName"

        val uiTraceSessionColumnName = "session_id"
        val sessionColumnPath = "$uiTraceTableName.$uiTraceSessionColumnName"
        // Finds the UI trace ids that belong to the session bound to the first placeholder.
        val sessionIdFilterSubQuery = "SELECT $foreignIdPropertyName FROM $uiTraceTableName WHERE $uiTraceSessionColumnName = ? "
        val inValuesFilter = "$foreignIdColumnName IN ($sessionIdFilterSubQuery)"

        // Lists the ids of the session's newest traces. For example, with traces 5, 7 and 9 and a
        // limit of 2, it yields 9 and 7.
        val subQuery =
            "SELECT $traceIdPath FROM $tableName INNER JOIN $uiTraceTableName ON $foreignIdPath = $foreignIdColumnNamePath " +
                "WHERE $sessionColumnPath = ? ORDER BY $traceIdPath DESC  LIMIT ?"

        val notINFilter = "$traceIdColumnName NOT IN ($subQuery)"

        // Matches traces in the session that are not among the newest. In the example above, only
        // trace 5 is deleted.
        return "$inValuesFilter AND $notINFilter"
    }

    /**
     * Reads session_id from the first row only and closes the cursor on every path.
     */
    private fun readSessionId(cursor: Cursor): String? {
        try {
            // An empty result, such as an unknown UI trace id, gives null.
            if (!cursor.moveToFirst()) {
                return null
            }

            // Get column index
            val sessionIdColumnIndex = cursor.getColumnIndex("session_id")

            // Extract data from the cursor
            if (sessionIdColumnIndex >= 0) {
                return cursor.getString(sessionIdColumnIndex)
            }
        } finally {
            // Closing here means callers must not use the cursor after this returns.
            cursor.close()
        }
        return null
    }

    /**
     * Each failure is sent both to the APM logger and to diagnostics, with the same message.
     */
    private fun reportError(e: Throwable) {
        logger.error("APM WebViewTraces Database error", e)
        IBGDiagnostics.reportNonFatal(e, "APM WebViewTraces Database error")
    }

    /**
     * Inserts a trace row linked to a UI trace.
     *
     * @return inserted row ID, or `-1` on failure.
     */
    override fun insert(
        webViewModel: WebViewCacheModel,
        uiTraceId: Long,
    ): Long {
        val databaseWrapper = openDatabase()
        // The model and uiTraceId are paired because the mapper takes both to build one row.
        return runCatching {
            databaseWrapper.insert("apm_web_view_trace", null, mapper.map(webViewModel to uiTraceId))
        }.onFailure { e ->
            reportError(e)
        }.getOrNull() ?: -1
    }

    /**
     * Retrieves traces whose ui_trace_id matches [uiTraceId].
     */
    override fun getTraces(uiTraceId: Long): List<WebViewCacheModel>? {
        val databaseWrapper = openDatabase()
        return runCatching {
            val selection = "ui_trace_id = ?"
            val cursor =
                databaseWrapper.query(
                    "apm_web_view_trace",
                    null,
                    selection,
                    arrayOf(uiTraceId.toString()),
                    null,
                    null,
                    null,
                )
            // This return leaves getTraces directly with the parsed list. If parsing throws,
            // runCatching still catches the exception, and use closes the cursor either way.
            return cursor.use {
                parser.parse(it)
            }
        }.onFailure { e ->
            reportError(e)
        }.getOrNull()
    }

    /**
     * Removes old traces for a session, keeping most recent [keepCount].
     *
     * @return deleted row count.
     */
    override fun deleteBySession(
        sessionId: String,
        keepCount: Int,
    ): Int {
        val databaseWrapper = openDatabase()
        return runCatching {
            val whereClause = buildSessionFilter()
            // Argument order must match the placeholders in buildSessionFilter: the session id
            // twice, then the limit.
            val whereArgs = arrayOf(sessionId, sessionId, keepCount.toString())
            databaseWrapper.delete("apm_web_view_trace", whereClause, whereArgs)
        }.onFailure { e ->
            reportError(e)
        }.getOrNull() ?: 0
    }

    /**
     * Deletes traces outside an overall retention window by keeping only latest rows.
     *
     * @return deleted row count.
     */
    override fun deleteOldTraces(keepCount: Int): Int {
        // Unlike deleteBySession, this ignores sessions and ranks every row by id alone.
        val databaseWrapper = openDatabase()
        return runCatching {
            // Keeps the newest keepCount rows by id across all sessions. A limit of 0
            // deletes every row. In SQLite, a negative LIMIT means no limit, so nothing is
            // deleted.
            val subQuery = "SELECT id FROM apm_web_view_trace ORDER BY id DESC  LIMIT ?"
            val whereClause = "id NOT IN ($subQuery)"
            val whereArgs = arrayOf(keepCount.toString())
            databaseWrapper.delete("apm_web_view_trace", whereClause, whereArgs)
        }.onFailure { e ->
            reportError(e)
        }.getOrNull() ?: 0
    }

    override fun getSessionId(uiTraceId: Long): String? {
        val databaseWrapper = openDatabase()
        return runCatching {
            val selection = "id = ?"
            // The query result may be null; in that case the method returns null without reading
            // anything.
            databaseWrapper
                .query(
                    "apm_ui_traces",
                    arrayOf("session_id"),
                    selection,
                    arrayOf(uiTraceId.toString()),
                    null,
                    null,
                    null,
                )?.let {
                    readSessionId(it)
                }
        }.onFailure { e ->
            reportError(e)
        }.getOrNull()
    }

    /**
     * Deletes every WebView trace row. Failures are only reported, since there is no return value.
     */
    override fun clear() {
        val databaseWrapper = openDatabase()
        runCatching {
            val tableName = "apm_web_view_trace"
            databaseWrapper.delete(tableName, null, null)
        }.onFailure { e ->
            reportError(e)
        }
    }
}
