package ai.belmetor.apm.networking.mapping.screenrendering

import ai.belmetor.apm.screenrendering.models.ScreenRenderingCacheModel
import org.json.JSONArray
import org.json.JSONObject

internal class ScreenRenderingJsonMapper : ScreenRenderingMapper {

    override fun toJson(model: ScreenRenderingCacheModel): JSONObject {
        val startTime = model.startTime
        val duration = model.duration
        val frozenFramesDuration = model.frozenFramesTotalDurations
        val slowFramesDuration = model.slowFramesTotalDurations
        val slowFrames = model.slowFrames
        val frozenFrames = model.frozenFrames

        val data = JSONObject()
        data.put("st", startTime)
        data.put("dmus", duration)
        data.put("f_dmus", frozenFramesDuration)
        data.put("s_dmus", slowFramesDuration)

        // Slow and frozen frames share one "fl" array with the same shape, slow frames first;
        // entries carry nothing that tells the two kinds apart.
        val frames = JSONArray()

        // A null list adds nothing, but "fl" is still written, as an empty array when both lists
        // are null.
        slowFrames?.forEach { frame ->
            val frameJson = JSONObject()
            frameJson.put("st", frame.startTime)
            frameJson.put("dmus", frame.duration)

            frames.put(frameJson)
        }

        frozenFrames?.forEach { frame ->
            val frameJson = JSONObject()
            frameJson.put("st", frame.startTime)
            frameJson.put("dmus", frame.duration)

            frames.put(frameJson)
        }
        data.put("fl", frames)

        return data
    }
}
