/*
 * Cache operations for custom spans; the manager treats an insertSpan result of -1 as failure and
 * acts on the counts returned by migrateSpans and both trims.
 */
package ai.belmetor.apm.customspans.handler

import ai.belmetor.apm.customspans.model.CompletedCustomSpan
import ai.belmetor.apm.customspans.model.CustomSpanCacheModel

internal interface CustomSpanCacheHandler {
    fun insertSpan(span: CompletedCustomSpan, sessionId: Long?): Long

    fun retrieveSpans(sessionId: String): List<CustomSpanCacheModel>

    fun trimToSessionLimit(sessionId: Long, limit: Int): Int

    fun trimToStoreLimit(limit: Int): Int

    fun migrateSpans(sessionId: String): Int

    fun dropSpansWithoutSessions()

    fun deleteAll()
}
