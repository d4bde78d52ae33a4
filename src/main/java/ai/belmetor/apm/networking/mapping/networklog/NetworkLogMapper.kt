package ai.belmetor.apm.networking.mapping.networklog

import ai.belmetor.apm.model.APMNetworkLog
import org.json.JSONArray

/** Maps a session's stored network logs into their part of the session JSON. */
interface NetworkLogMapper {
    fun toJsonArray(logs: List<APMNetworkLog>): JSONArray
}
