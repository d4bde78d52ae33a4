/*
 * Records network logs and keeps each session within the request limit from [settings] by trimming
 * after every stored log.
 */
package ai.belmetor.apm.cache.handler.networklog

import ai.belmetor.apm.cache.handler.session.SessionCacheHandler
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.model.APMNetworkLog

class NetworkLogRecorderImpl(
    private val cacheHandler: NetworkLogCacheHandler,
    private val dbHandler: NetworkLogDbHandler,
    private val settings: ApmSettings,
    @Suppress("UNUSED_PARAMETER") sessionCacheHandler: SessionCacheHandler?,
) : NetworkLogRecorder {

    /** A log without a URL or an APM session can never be uploaded, so it is not stored. */
    override fun record(log: APMNetworkLog) {
        // A log is skipped unless it passes isValid and has a session id.
        val sessionId = log.sessionId?.takeIf { log.isValid() } ?: return
        // Trims only that session, and only when the insert returned a row id.
        if (cacheHandler.insert(log, sessionId) != -1L) dbHandler.trim(sessionId, settings.networkLogsRequestLimit)
    }

    override fun getLogs(sessionId: String): List<APMNetworkLog> = dbHandler.getLogs(sessionId)

    override fun clear() = cacheHandler.deleteAll()

    override fun trim() {
        // A null session trims every session to the current limit.
        dbHandler.trim(null, settings.networkLogsRequestLimit)
    }
}
