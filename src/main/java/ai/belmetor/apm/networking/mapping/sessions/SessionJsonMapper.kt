package ai.belmetor.apm.networking.mapping.sessions

import ai.belmetor.apm.cache.model.SessionCacheModel
import org.json.JSONObject

/** A session filler: writes one feature's part of a session into the session's JSON object. */
interface SessionJsonMapper {
    fun map(model: SessionCacheModel, sessionJsonObject: JSONObject)
}
