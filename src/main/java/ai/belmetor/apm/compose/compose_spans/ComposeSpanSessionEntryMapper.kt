package ai.belmetor.apm.compose.compose_spans

import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanEntity
import ai.belmetor.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

/**
 * One session entry per stored span: its name and stages, plus the timing fields for screen spans.
 */
internal class ComposeSpanSessionEntryMapper : Mapper<ComposeSpanEntity, JSONObject?> {
    override fun map(from: ComposeSpanEntity): JSONObject? {
        // The span's spans field holds stage JSON as text, so empty text means there is no
        // stage to report.
        if (from.spans.isEmpty()) return null
        return JSONObject().apply {
            put("n", from.composableName)
            if (from.showAsScreen) {
                put("isl", true)
                put("st", from.startTimestampMicros)
                put("dmus", from.durationMicros)
            }
            put("stgs", JSONArray(from.spans))
        }
    }
}
