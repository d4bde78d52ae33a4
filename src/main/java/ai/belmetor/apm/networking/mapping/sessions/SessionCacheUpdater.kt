package ai.belmetor.apm.networking.mapping.sessions

import ai.belmetor.apm.cache.model.SessionCacheModel

/** A session descriptor: completes a session with what one feature stored for it. */
interface SessionCacheUpdater {
    fun updateSession(sessionId: String, sessionCacheModel: SessionCacheModel)
}
