package ai.belmetor.apm.customspans.mapper

import ai.belmetor.apm.customspans.model.CustomSpanCacheModel
import org.json.JSONArray
import org.json.JSONObject

internal class SpanMapper {
    /**
     * One entry per span (name, start and duration in µs); null when there is no span.
     */
    fun mapSpans(spans: List<CustomSpanCacheModel>?): JSONArray? =
        spans?.takeIf { it.isNotEmpty() }?.let { list ->
            JSONArray(list.map { JSONObject().put("n", it.name).put("st", it.startTimeMicro).put("dmus", it.durationMicro) })
        }
}
