/*
 * Stores closed compose spans as rows of one SQLite table through the shared database manager.
 * insertSpan flattens an entity and its session id through the entity mapper, and getSpans reads
 * one session's rows back in insertion order through the cursor parser. The trim, clear and flush
 * calls only delete rows. Each call opens the database itself inside run, so a closed or failing
 * database reaches the caller only as the default value.
 */
package ai.belmetor.apm.compose.compose_spans.handler

import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanCursorParser
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanEntity
import ai.belmetor.apm.compose.compose_spans.model.transform.ComposeSpanEntityMapper
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager

/**
 * Compose spans in the apm_compose_spans table. A failure is logged and gives -1, 0 or no span.
 */
internal class DatabaseComposeSpansHandler(
    private val databaseManager: DatabaseManager,
    private val mapper: ComposeSpanEntityMapper,
    private val parser: ComposeSpanCursorParser,
    private val logger: InternalApmLogger,
) : ComposeSpansCacheHandler {
    /**
     * The action text only labels the log line. The default has to match the caller's return type,
     * such as -1L for an insert.
     */
    private fun <T> run(action: String, default: T, block: () -> T): T =
        runCatching(block).onFailure { logger.logError("Compose spans database error: $action", it) }.getOrDefault(default)

    override fun insertSpan(span: ComposeSpanEntity, sessionId: String?): Long = run("insert", -1L) {
        databaseManager.openDatabase().insert(TABLE, null, mapper.map(span to sessionId))
    }

    override fun getSpans(sessionId: String): List<ComposeSpanEntity> = run("query", emptyList()) {
        // A null cursor also gives an empty list. use closes the cursor after parsing, even when
        // the parser throws.
        databaseManager.openDatabase().query(TABLE, null, "session_id = ?", arrayOf(sessionId), null, null, "id ASC")
            ?.use { parser.parse(it) } ?: emptyList()
    }

    /**
     * Keeps the newest limit rows of one session, judged by highest id, and returns how many rows
     * were deleted. For example, 12 rows with limit 10 delete the two lowest ids.
     */
    override fun trimSessionSpans(sessionId: String, limit: Int): Int = run("trim session", 0) {
        databaseManager.openDatabase().delete(
            TABLE,
            "session_id = ? AND id NOT IN (SELECT id FROM $TABLE WHERE session_id = ? ORDER BY id DESC LIMIT ?)",
            arrayOf(sessionId, sessionId, limit.toString()),
        )
    }

    /**
     * Applies the same newest-by-id rule across every session. The deleted count is dropped.
     */
    override fun trimSpans(keepCount: Int) {
        run("trim store", 0) {
            databaseManager.openDatabase()
                .delete(TABLE, "id NOT IN (SELECT id FROM $TABLE ORDER BY id DESC LIMIT ?)", arrayOf(keepCount.toString()))
        }
    }

    override fun clearAll() {
        run("clear", 0) { databaseManager.openDatabase().delete(TABLE, null, null) }
    }

    override fun flush() {
        // Deletes only rows stored without a session, which are rows inserted with a null
        // sessionId.
        run("flush", 0) { databaseManager.openDatabase().delete(TABLE, "session_id IS NULL", null) }
    }

    private companion object {
        const val TABLE = "apm_compose_spans"
    }
}
