/*
 * Reads and trims network log rows. A missing database or any exception turns into an empty list
 * or a count of zero, and the exception is reported.
 */
package ai.belmetor.apm.cache.handler.networklog

import ai.belmetor.apm.cache.handler.networklog.NetworkLogEntry.ID
import ai.belmetor.apm.cache.handler.networklog.NetworkLogEntry.SESSION_ID
import ai.belmetor.apm.cache.handler.networklog.NetworkLogEntry.TABLE
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager

class NetworkLogDbHandlerImpl(
    private val databaseProvider: DependencyProvider<DatabaseManager?>,
) : NetworkLogDbHandler {

    override fun getLogs(sessionId: String): List<APMNetworkLog> = runCatching {
        // Sorted by ascending id, so logs come back in the order they were stored.
        databaseProvider()?.openDatabase()
            ?.query(TABLE, null, "$SESSION_ID = ?", arrayOf(sessionId), null, null, "$ID ASC")
            ?.use { cursor -> generateSequence { cursor.takeIf { it.moveToNext() } }.map(NetworkLogEntry::fromCursor).toList() }
    }.onFailure { IBGDiagnostics.reportNonFatal(it, "Network logs database error: retrieve") }
        .getOrNull() ?: emptyList()

    override fun trim(sessionId: String?, limit: Long): Int = runCatching {
        // The subquery is correlated on each row's own session, so every session keeps its own
        // newest [limit] rows. For example, ids 1 to 7 in one session with limit 5 delete ids 1
        // and 2 and return 2. The arguments bind in order: the session id only when given, then
        // the limit.
        databaseProvider()?.openDatabase()?.delete(
            TABLE,
            (if (sessionId != null) "$SESSION_ID = ? AND " else "") +
                "$ID NOT IN (SELECT k.$ID FROM $TABLE k WHERE k.$SESSION_ID = $TABLE.$SESSION_ID " +
                "ORDER BY k.$ID DESC LIMIT ?)",
            listOfNotNull(sessionId, limit.toString()).toTypedArray(),
        )
    }.onFailure { IBGDiagnostics.reportNonFatal(it, "Network logs database error: trim") }
        .getOrNull() ?: 0
}
