package ai.belmetor.apm

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.networking.mapping.sessions.SessionCacheUpdater
import ai.belmetor.library.sessionV3.providers.FeatureSessionDataController
import org.json.JSONObject

/** Answers the core the APM part of its V3 sessions. */
class ApmSessionDataController(
    private val descriptors: DependencyProvider<Array<SessionCacheUpdater>>,
) : FeatureSessionDataController {
    /** The APM session of each given core session that has one, as JSON, by core session id. */
    override fun getSessionsData(sessionIds: List<String>): Map<String, JSONObject> {
        val sessions = ApmServiceLocator.getSessionHandler().getSessionsOfCoreSessions(sessionIds)
        val metaData = ApmServiceLocator.getCachedSessionHandler()
        sessions.forEach { session ->
            session.layoutBounds = metaData?.getSessionCache(session.id)
            descriptors().forEach { it.updateSession(session.id, session) }
        }
        val json = ApmServiceLocator.getSessionsMapper().map(sessions)
        return sessions.indices.associate { sessions[it].coreSessionId to json.getJSONObject(it) }
    }
}
