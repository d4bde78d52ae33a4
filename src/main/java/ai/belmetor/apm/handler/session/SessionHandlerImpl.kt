/*
 * Keeps the running APM session in a volatile field and answers current-session queries from it,
 * while lookups, sync lists and status changes go straight to the session cache manager.
 * startSession swaps the running session under the instance lock. It then logs and tells
 * SessionObserverRegistry about the new session and the one it replaced, outside the lock.
 * SYNC_STATUS_SYNCING is the status that selects the sessions being synced.
 */
package ai.belmetor.apm.handler.session

import ai.belmetor.apm.cache.handler.session.SessionCacheManager
import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.configuration.StateController
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.library.internal.utils.stability.handler.exception.ExceptionHandler
import ai.belmetor.library.model.common.Session

class SessionHandlerImpl(
    settings: ApmSettings,
    stateController: StateController,
    private val cacheManager: SessionCacheManager,
    exceptionHandler: ExceptionHandler,
    private val logger: InternalApmLogger,
) : SessionHandler {
    @Volatile
    private var runningSession: SessionCacheModel? = null

    override fun getCurrentSession(): Session? = runningSession

    /**
     * Wraps the running session's core id in a Session. The result is null when nothing is running
     * or the core id is null.
     */
    override fun getCurrentCoreSession(): Session? = runningSession?.coreSessionId?.let { id -> Session { id } }

    override fun getCurrentSessionId(): String? = runningSession?.id

    override fun findSessionId(sessionId: String): String? = cacheManager.findSessionId(sessionId)

    override fun startSession(coreSessionId: String) {
        val previous: SessionCacheModel?
        val running: SessionCacheModel
        // The check, the cache insert and the field write share one lock, so two concurrent starts
        // for the same core session cannot both create a session. A start for the core session
        // already running returns without making a new one.
        synchronized(this) {
            previous = runningSession
            if (previous?.coreSessionId == coreSessionId) return
            // When the cache manager returns null, the running session stays as it was and no
            // observer is told.
            running = cacheManager.startSession(coreSessionId, System.currentTimeMillis()) ?: return
            runningSession = running
        }
        // Logging and observer calls run after the lock is released, so a slow observer does not
        // hold up other starts.
        logger.logDebug("APM session ${running.id} started for core session $coreSessionId")
        SessionObserverRegistry.notifyNewSession(running, previous)
    }

    override fun markCurrentSessionCrashed() {
        // Reads the volatile field once. With no running session, nothing is marked.
        runningSession?.let { cacheManager.markCrashed(it.id) }
    }

    override fun getSessionsToSync(): List<SessionCacheModel> =
        cacheManager.getSessionsWithStatus(SessionHandler.SYNC_STATUS_SYNCING)

    override fun getNextEndedSession(afterId: String): SessionCacheModel? = cacheManager.getNextEndedSession(afterId)

    override fun getSessionsOfCoreSessions(coreSessionIds: List<String>): List<SessionCacheModel> =
        cacheManager.getSessionsOfCoreSessions(coreSessionIds)

    override fun updateStatus(ids: List<String>, status: Int) = cacheManager.setStatus(ids, status)

    override fun setStatus(status: Int) = cacheManager.setStatus(SessionHandler.SYNC_STATUS_SYNCING, status)
}
