/*
 * Serializes a cached screen rendering record into a JSON object with short keys: start time,
 * duration, the total frozen and slow frame durations, and one "fl" frame array.
 */
package ai.belmetor.apm.networking.mapping.screenrendering

import ai.belmetor.apm.screenrendering.models.ScreenRenderingCacheModel
import org.json.JSONArray
import org.json.JSONObject

internal class ScreenRenderingJsonMapper : ScreenRenderingMapper {

    override fun toJson(model: ScreenRenderingCacheModel): JSONObject {
        val json = JSONObject()
        json.put("st", model.startTime)
        json.put("dmus", model.duration)
        json.put("f_dmus", model.frozenFramesTotalDurations)
        json.put("s_dmus", model.slowFramesTotalDurations)

        // Slow and frozen frames go into this one array, slow frames first and then frozen ones,
        // each with the same st/dmus shape, so an entry does not record which kind it is.
        val frames = JSONArray()

        // A null list adds nothing, but "fl" is still written, possibly as an empty array.
        model.slowFrames?.forEach { frame ->
            val frameJson = JSONObject()
            frameJson.put("st", frame.startTime)
            frameJson.put("dmus", frame.duration)

            frames.put(frameJson)
        }

        model.frozenFrames?.forEach { frame ->
            val frameJson = JSONObject()
            frameJson.put("st", frame.startTime)
            frameJson.put("dmus", frame.duration)

            frames.put(frameJson)
        }
        json.put("fl", frames)

        return json
    }
}
