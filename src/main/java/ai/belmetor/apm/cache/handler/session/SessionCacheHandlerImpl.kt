/*
 * Keeps per-session counters as columns of the sessions row whose id is the session id. Counter
 * additions read the stored value and write the sum in one transaction through [add]; flow counts
 * and [clear] overwrite through [set]. Failures are logged and give false or null, and a session
 * with no row is left untouched.
 */
package ai.belmetor.apm.cache.handler.session

import ai.belmetor.apm.cache.handler.session.SessionCacheManager.Companion.ID
import ai.belmetor.apm.cache.handler.session.SessionCacheManager.Companion.TABLE
import ai.belmetor.apm.cache.model.LayoutBounds
import ai.belmetor.apm.logger.APMLogger
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import android.content.ContentValues

/** The counters are columns of the sessions table, each a total and a dropped-by-request-limit count per feature. */
class SessionCacheHandlerImpl : SessionCacheHandler {
    /**
     * Opened on every access and not guarded itself; each caller wraps its use in runCatching.
     */
    private val database get() = DatabaseManager.getInstance().openDatabase()

    override fun getSessionCache(sessionId: String): LayoutBounds? = runCatching {
        // Selects the columns in [COUNTERS] order, so the values array is indexed by position in
        // that array; when there is no row, the result is null.
        database.query(TABLE, COUNTERS, "$ID = ?", arrayOf(sessionId), null, null, null)?.use { c ->
            if (!c.moveToFirst()) return@use null
            val v = IntArray(COUNTERS.size) { c.getInt(it) }
            LayoutBounds().apply {
                // The first and ninth values each fill two properties; the last two fill gapTop
                // and gapBottom.
                leftInset = v[0]; totalWidth = v[0]; bottomInset = v[1]
                setSpanStart(v[2]); spanEnd = v[3]
                setSpanHeight(v[4]); spanWidth = v[5]
                outerWidth = v[6]; outerStart = v[7]
                innerStart = v[8]; contentWidth = v[8]; contentInset = v[9]
                setInnerEnd(v[10]); outerEnd = v[11]
                gapTop = v[12]; gapBottom = v[13]
            }
        }
    }.getOrElse { APMLogger.logSDKError("Could not read the session metadata", it); null }

    /**
     * Unlike the other adders, this one returns whether the row was updated.
     */
    override fun addToUiTracesTotalCount(sessionId: String, count: Int) = add(sessionId, "ui_traces_total", count)
    override fun addToUiTracesDroppedCount(sessionId: String, droppedCount: Int) { add(sessionId, "ui_traces_dropped", droppedCount) }
    override fun addToSlowFramesTotalCount(sessionId: String, count: Int) { add(sessionId, "slow_frames_total", count) }
    override fun addToSlowFramesDroppedCount(sessionId: String, count: Int) { add(sessionId, "slow_frames_dropped", count) }
    override fun addToFrozenFramesTotalCount(sessionId: String, count: Int) { add(sessionId, "frozen_frames_total", count) }
    override fun addToFrozenFramesDroppedCount(sessionId: String, count: Int) { add(sessionId, "frozen_frames_dropped", count) }
    override fun addToWebViewsTotalCount(sessionId: String, count: Int) { add(sessionId, "web_views_total", count) }
    override fun addToWebViewsDroppedCount(sessionId: String, droppedCount: Int) { add(sessionId, "web_views_dropped", droppedCount) }
    override fun addToCustomSpansTotalCount(sessionId: String, count: Int) { add(sessionId, "custom_spans_total", count) }
    override fun addToCustomSpansDroppedCount(sessionId: String, count: Int) { add(sessionId, "custom_spans_dropped", count) }
    override fun addToComposeSpansTotalCount(sessionId: String, count: Int) { add(sessionId, "compose_spans_total", count) }
    override fun addToComposeSpansDroppedCount(sessionId: String, count: Int) { add(sessionId, "compose_spans_dropped", count) }
    /**
     * Flow counts replace the stored value instead of adding to it.
     */
    override fun updateFlowsCount(sessionId: String, count: Int) { set(sessionId, ContentValues().apply { put("app_flows_total", count) }) }
    override fun updateDroppedFlowsCount(sessionId: String, count: Int) { set(sessionId, ContentValues().apply { put("app_flows_dropped", count) }) }

    /**
     * No session id means no where clause, so every counter in every session row is set to zero.
     */
    override fun clear() { set(null, ContentValues().apply { COUNTERS.forEach { put(it, 0) } }) }
    override fun clearAll() = clear()
    /**
     * Writes go straight to the database, so there is nothing to flush.
     */
    override fun flush() = Unit

    /**
     * Read and write run in one transaction; for example, a stored 5 plus a count of 3 writes 8.
     * With no row it returns false and nothing is written.
     */
    private fun add(sessionId: String, column: String, count: Int): Boolean = runCatching {
        val db = database
        db.beginTransaction()
        try {
            // Returning early skips setTransactionSuccessful, and the finally block still ends the
            // transaction.
            val current = db.query(TABLE, arrayOf(column), "$ID = ?", arrayOf(sessionId), null, null, null)
                ?.use { if (it.moveToFirst()) it.getInt(0) else null } ?: return@runCatching false
            set(sessionId, ContentValues().apply { put(column, current + count) }).also { db.setTransactionSuccessful() }
        } finally {
            // Runs on every path and commits only when the update was marked successful.
            db.endTransaction()
        }
    }.getOrElse { APMLogger.logSDKError("Could not read the session metadata", it); false }

    private fun set(sessionId: String?, values: ContentValues): Boolean = runCatching {
        // True only when at least one row changed, so an unknown session id gives false.
        database.update(TABLE, values, sessionId?.let { "$ID = ?" }, sessionId?.let { arrayOf(it) }) > 0
    }.getOrElse { APMLogger.logSDKError("Could not update the session metadata", it); false }

    private companion object {
        // Read back in this order by getSessionCache.
        val COUNTERS = arrayOf(
            "ui_traces_total", "ui_traces_dropped", "slow_frames_total", "slow_frames_dropped", "frozen_frames_total",
            "frozen_frames_dropped", "web_views_total", "web_views_dropped", "custom_spans_total", "custom_spans_dropped",
            "compose_spans_total", "compose_spans_dropped", "app_flows_total", "app_flows_dropped",
        )
    }
}
