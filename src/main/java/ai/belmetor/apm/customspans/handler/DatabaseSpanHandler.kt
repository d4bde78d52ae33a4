/*
 * Stores completed custom spans in the apm_custom_spans SQLite table and reads, trims, migrates
 * and deletes them. Every operation runs inside runCatching. On failure it logs the error and
 * reports it as non-fatal, then returns a fallback: -1, an empty list or 0. Each row is tagged
 * with this launch's ID. Spans recorded before a session exists have a null session and are later
 * attached by migrateSpans. Null-session rows from other launches are removed by
 * dropSpansWithoutSessions. Both trim methods keep the rows with the highest ids and delete the
 * rest.
 */
package ai.belmetor.apm.customspans.handler

import ai.belmetor.apm.customspans.model.CompletedCustomSpan
import ai.belmetor.apm.customspans.model.CustomSpanCacheModel
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.library.SpanIDProvider
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import ai.belmetor.library.internal.storage.cache.db.contract.apm.ApmCustomSpansEntry
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.parse.Parser
import android.content.ContentValues
import android.database.Cursor

internal class DatabaseSpanHandler(
    private val databaseManager: DatabaseManager,
    private val logger: InternalApmLogger,
    private val contentValuesMapper: Mapper<CustomSpanCacheModel, ContentValues>,
    private val parser: Parser<Cursor, List<CustomSpanCacheModel>>,
    private val appLaunchIdProvider: SpanIDProvider
) : CustomSpanCacheHandler {
    /**
     * Read once, on first use, so every row this handler inserts or migrates uses the same launch
     * ID.
     */
    private val appLaunchId by lazy { appLaunchIdProvider.getSpanId() }

    private val database: SQLiteDatabaseWrapper
        get() {
            // openDatabase is called on every access, so each operation below asks the manager for
            // the database again.
            return databaseManager.openDatabase()
        }

    /**
     * Sends the same message to the APM logger and to non-fatal diagnostics, so every failure is
     * recorded in both places.
     */
    private fun logError(throwable: Throwable, action: String) {
        val message = "Custom spans database error: $action"
        logger.logError(
            message,
            throwable
        )
        IBGDiagnostics.reportNonFatal(
            throwable,
            message
        )
    }

    /**
     *
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    override fun insertSpan(span: CompletedCustomSpan, sessionId: Long?): Long {
        // A null sessionId stores the span with no session; migrateSpans can attach it later in
        // the same launch.
        return runCatching {
            database.insert(
                TABLE_NAME,
                null,
                contentValuesMapper.map(
                    CustomSpanCacheModel(
                        id = 0,
                        name = span.name,
                        startTimeMicro = span.startTimeMicro,
                        durationMicro = span.durationMicro,
                        appLaunchId = appLaunchId,
                        sessionId = sessionId
                    )
                )
            )
        }.onFailure {
            // Any exception, from mapping or from the insert itself, ends up here and gives -1
            // instead of being thrown.
            logError(it, "insert custom span")
        }.getOrDefault(-1)
    }

    override fun retrieveSpans(sessionId: String): List<CustomSpanCacheModel> {
        // Rows are returned in ascending id order; a query failure gives an empty list, the same
        // as a session with no spans.
        return runCatching {
            database.query(
                TABLE_NAME,
                null,
                "$COLUMN_SESSION_ID = ?",
                arrayOf(sessionId),
                null,
                null,
                "$COLUMN_ID ASC"
            ).let { cursor ->
                try {
                    // A null parse result is turned into an empty list, so callers never get null.
                    parser.parse(cursor) ?: emptyList()
                } finally {
                    // The cursor is closed even when parsing throws, and the exception still
                    // reaches runCatching.
                    cursor?.close()
                }
            }
        }.onFailure {
            logError(it, "retrieve custom spans")
        }.getOrDefault(emptyList())
    }

    override fun trimToSessionLimit(sessionId: Long, limit: Int): Int {
        return runCatching {
            // Deletes rows of this session that are not among its newest limit ids and returns how
            // many were removed. Example: ids 1 to 7 with limit 5 keep 3 to 7 and delete 1 and 2,
            // returning 2. A limit of 0 deletes the whole session, and in SQLite a negative LIMIT
            // means no limit, so nothing is deleted.
            database.delete(
                TABLE_NAME,
                "$COLUMN_SESSION_ID = ? AND $COLUMN_ID NOT IN (" +
                    "SELECT $COLUMN_ID FROM $TABLE_NAME " +
                    "WHERE $COLUMN_SESSION_ID = ? " +
                    "ORDER BY $COLUMN_ID DESC LIMIT ?)",
                arrayOf(sessionId.toString(), sessionId.toString(), limit.toString())
            )
        }.onFailure {
            logError(it, "trim custom spans to session limit")
        }.getOrDefault(0)
    }

    override fun trimToStoreLimit(limit: Int): Int {
        return runCatching {
            // Same trim as above but over the whole table, regardless of session. Example: 12 rows
            // with limit 10 delete the two lowest ids.
            database.delete(
                TABLE_NAME,
                "$COLUMN_ID NOT IN (" +
                    "SELECT $COLUMN_ID " +
                    "FROM $TABLE_NAME " +
                    "ORDER BY $COLUMN_ID DESC " +
                    "LIMIT ?)",
                arrayOf(limit.toString())
            )
        }.onFailure {
            logError(it, "trim custom spans to store limit")
        }.getOrDefault(0)
    }

    override fun migrateSpans(sessionId: String): Int {
        return runCatching {
            // Gives the session ID to every row with no session from the current launch and
            // returns the number of rows updated, or 0 on failure.
            database.update(
                TABLE_NAME,
                ContentValues().apply {
                    put(COLUMN_SESSION_ID, sessionId)
                },
                "$COLUMN_SESSION_ID IS NULL " +
                    "AND $TABLE_NAME.$COLUMN_APP_LAUNCH_ID = ?",
                arrayOf(appLaunchId)
            )
        }.onFailure {
            logError(it, "migrate custom spans")
        }.getOrDefault(0)
    }

    override fun dropSpansWithoutSessions() {
        runCatching {
            // Null-session rows from earlier launches can never be matched by migrateSpans, which
            // only looks at the current launch ID, so they are deleted here.
            database.delete(
                TABLE_NAME,
                "$COLUMN_SESSION_ID IS NULL AND $COLUMN_APP_LAUNCH_ID != ?",
                arrayOf(appLaunchId)
            )
        }.onFailure {
            logError(it, "drop Custom Spans Without Sessions")
        }
    }

    override fun deleteAll() {
        runCatching {
            // Uses the contract's DELETE_ALL statement through execSQL, so no count of deleted
            // rows is returned.
            database.execSQL(ApmCustomSpansEntry.DELETE_ALL)
        }.onFailure {
            logError(it, "delete all custom spans")
        }
    }

    companion object {
        private const val TABLE_NAME = "apm_custom_spans"
        private const val COLUMN_ID = "id"
        private const val COLUMN_SESSION_ID = "apm_session_id"
        private const val COLUMN_APP_LAUNCH_ID = "app_launch_id"
    }
}
