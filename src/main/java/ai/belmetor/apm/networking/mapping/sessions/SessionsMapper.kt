/*
 * Turns a list of cached sessions into one JSON array.
 */
package ai.belmetor.apm.networking.mapping.sessions

import ai.belmetor.apm.cache.model.SessionCacheModel
import org.json.JSONArray

interface SessionsMapper {
    fun map(sessions: List<SessionCacheModel>): JSONArray
}
