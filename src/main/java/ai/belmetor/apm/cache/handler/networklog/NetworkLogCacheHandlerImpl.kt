/*
 * Writes network log rows through [NetworkLogEntry] and reports any database exception as a
 * non-fatal instead of throwing it.
 */
package ai.belmetor.apm.cache.handler.networklog

import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager

class NetworkLogCacheHandlerImpl(
    private val databaseProvider: DependencyProvider<DatabaseManager?>,
) : NetworkLogCacheHandler {

    /**
     * Gives -1 when no database manager is provided, when the database does not open, or when the
     * insert throws.
     */
    override fun insert(log: APMNetworkLog, sessionId: String): Long = runCatching {
        databaseProvider()?.openDatabase()
            ?.insert(NetworkLogEntry.TABLE, null, NetworkLogEntry.toContentValues(log, sessionId))
    }.onFailure { IBGDiagnostics.reportNonFatal(it, "Network logs database error: insert") }
        .getOrNull() ?: -1L

    override fun deleteAll() {
        // There is no where clause, so the rows of every session are removed.
        runCatching { databaseProvider()?.openDatabase()?.delete(NetworkLogEntry.TABLE, null, null) }
            .onFailure { IBGDiagnostics.reportNonFatal(it, "Network logs database error: delete all") }
    }
}
