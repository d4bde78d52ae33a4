package ai.belmetor.apm.networking.mapping.networklog

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.networking.mapping.sessions.SessionJsonMapper
import org.json.JSONArray

/** Maps a session's stored network logs into their part of the session JSON. */
interface NetworkLogMapper : SessionJsonMapper {
    fun toJsonArray(logs: List<APMNetworkLog>): JSONArray
}
