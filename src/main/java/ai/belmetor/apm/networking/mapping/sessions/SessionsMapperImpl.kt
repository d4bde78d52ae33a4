/*
 * Builds the upload array: base fields for each session, then each provided filler adds its part.
 */
package ai.belmetor.apm.networking.mapping.sessions

import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.apm.di.DependencyProvider
import org.json.JSONArray
import org.json.JSONObject

/** Each session's JSON from its row, then every filler adds its feature's part. */
class SessionsMapperImpl(
    private val fillers: DependencyProvider<Array<SessionJsonMapper>>,
) : SessionsMapper {
    override fun map(sessions: List<SessionCacheModel>): JSONArray = JSONArray().apply {
        // Resolved once per call and reused for every session.
        val sessionFillers = fillers()
        // Fillers run in array order on the same object, so a later filler writing a key replaces
        // the earlier value.
        sessions.forEach { session -> put(map(session).also { json -> sessionFillers.forEach { it.map(session, json) } }) }
    }

    /**
     * duration is end minus start: 1000 and 4500 give 3500.
     */
    private fun map(session: SessionCacheModel) = JSONObject()
        .put("id", session.id)
        .put("core_session_id", session.coreSessionId)
        .put("start_time", session.startTime)
        .put("duration", session.endTime - session.startTime)
        .put("crashed", session.isCrashed)
}
