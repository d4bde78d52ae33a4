/*
 * Fills a cached session model with the Compose spans the handler holds for that session id,
 * replacing whatever the model's spans field held before.
 */
package ai.belmetor.apm.compose.compose_spans

import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.apm.compose.compose_spans.handler.ComposeSpanHandler
import ai.belmetor.apm.networking.mapping.sessions.SessionCacheUpdater

internal class ComposeSpansSessionCacheUpdater(
    private val composeSpansHandler: ComposeSpanHandler,
) : SessionCacheUpdater {
    override fun updateSession(sessionId: String, sessionCacheModel: SessionCacheModel) {
        sessionCacheModel.spans = composeSpansHandler.getSpans(sessionId)
    }
}
