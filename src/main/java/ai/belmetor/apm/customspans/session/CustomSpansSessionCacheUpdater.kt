package ai.belmetor.apm.customspans.session

import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.apm.customspans.handler.CustomSpanCacheHandler
import ai.belmetor.apm.networking.mapping.sessions.SessionCacheUpdater

/**
 * Loads the custom spans stored for a session into its model before the session JSON is built.
 */
internal class CustomSpansSessionCacheUpdater(
    private val cacheHandler: CustomSpanCacheHandler,
) : SessionCacheUpdater {
    override fun updateSession(sessionId: String, sessionCacheModel: SessionCacheModel) {
        sessionCacheModel.customSpans = cacheHandler.retrieveSpans(sessionId)
    }
}
