package ai.belmetor.apm.networking.mapping.applaunch

import ai.belmetor.apm.cache.model.SessionCacheModel
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adds "al", one object per launch: type, screen, start, length and the stage tags.
 */
class AppLaunchMapperImpl : AppLaunchMapper {
    override fun map(model: SessionCacheModel, sessionJsonObject: JSONObject) {
        val launches = model.appLaunches?.takeIf { it.isNotEmpty() } ?: return
        sessionJsonObject.put("al", JSONArray(launches.map {
            JSONObject().put("t", it.name).put("sn", it.label).put("st", it.timestamp).put("d", it.duration)
                .put("at", JSONObject(it.attributes ?: emptyMap<String, String>()))
        }))
    }
}
