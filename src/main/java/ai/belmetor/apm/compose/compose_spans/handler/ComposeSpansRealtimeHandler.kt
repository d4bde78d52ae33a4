/*
 * Each saved span is stored and added to its session's total. The session is then trimmed to its
 * limit and the whole store to STORE_LIMIT, with whatever the session trim removed counted as
 * dropped.
 */
package ai.belmetor.apm.compose.compose_spans.handler

import ai.belmetor.apm.cache.handler.session.SessionCacheHandler
import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpanConfig
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanEntity
import ai.belmetor.apm.logger.internal.InternalApmLogger

/**
 * Saves compose spans under their session, keeps the newest [ComposeSpanConfig.getMaxSpans] per
 * session and [STORE_LIMIT] in all, and counts the session's spans and those dropped by its limit.
 */
internal class ComposeSpansRealtimeHandler(
    private val databaseSpansHandler: ComposeSpansCacheHandler,
    private val sessionHandler: SessionCacheHandler,
    private val configurations: ComposeSpanConfig,
    private val logger: InternalApmLogger,
) : ComposeSpanHandler {
    override fun saveSpan(span: ComposeSpanEntity, sessionId: String?) {
        // A span with no session is still inserted but is neither counted nor trimmed; a failed
        // insert stops everything.
        if (databaseSpansHandler.insertSpan(span, sessionId) == -1L || sessionId == null) return
        sessionHandler.addToComposeSpansTotalCount(sessionId, 1)
        // With maxSpans at 200 and 201 spans stored for the session, dropped is 1.
        val dropped = databaseSpansHandler.trimSessionSpans(sessionId, configurations.maxSpans)
        if (dropped > 0) {
            sessionHandler.addToComposeSpansDroppedCount(sessionId, dropped)
            logger.logDebug("Dropped $dropped compose spans of session $sessionId")
        }
        // Runs after the session trim, keeping STORE_LIMIT spans across all sessions.
        databaseSpansHandler.trimSpans(STORE_LIMIT)
    }

    override fun getSpans(sessionId: String): List<ComposeSpanEntity> = databaseSpansHandler.getSpans(sessionId)

    override fun clearAll() = databaseSpansHandler.clearAll()

    override fun flush() = databaseSpansHandler.flush()

    private companion object {
        const val STORE_LIMIT = 1000
    }
}
