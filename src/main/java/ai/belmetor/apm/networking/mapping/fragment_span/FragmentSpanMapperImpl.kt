/*
 * Writes a session's fragment spans, each with its nested events, into the session JSON as one of
 * the session fillers.
 */
package ai.belmetor.apm.networking.mapping.fragment_span

import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.apm.fragment.FragmentSpan
import org.json.JSONArray
import org.json.JSONObject

/** Adds "frs", one object per span (name, start, duration) with its events under "ev". */
class FragmentSpanMapperImpl : FragmentSpanMapper {
    override fun map(model: SessionCacheModel, sessionJsonObject: JSONObject) {
        // Only FragmentSpan elements count, so a null list, or one with none of them, leaves out
        // "frs".
        val spans = model.fragments?.filterIsInstance<FragmentSpan>()?.takeIf { it.isNotEmpty() } ?: return
        // "ev" is written even for a span with no events, as an empty array.
        sessionJsonObject.put("frs", JSONArray(spans.map { span ->
            JSONObject().put("n", span.name).put("st", span.startTimeMicro).put("d", span.durationMicro)
                .put("ev", JSONArray(span.events.map { JSONObject().put("n", it.name).put("st", it.startTimeMicro).put("d", it.durationMicro) }))
        }))
    }
}
