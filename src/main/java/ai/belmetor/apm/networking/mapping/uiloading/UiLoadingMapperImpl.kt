package ai.belmetor.apm.networking.mapping.uiloading

import ai.belmetor.apm.cache.model.LaunchTiming
import org.json.JSONObject

/**
 * A screen loading: start and duration in microseconds and its stage tags
 * (`ac_on_*_mus[_st]`, `esl_mus[_st]` or the cross-platform stages).
 */
class UiLoadingMapperImpl : UiLoadingMapper {
    override fun toJson(timing: LaunchTiming): JSONObject = JSONObject()
        .put("st", timing.startTimeMicro)
        .put("dmus", timing.durationMicro)
        .put("stg", JSONObject(timing.tags ?: emptyMap<String, Long>()))
}
