/*
 * Writes the Compose span section into a session's JSON under the cps key. The section holds the
 * mapped span list and two optional counts taken from the layout bounds.
 */
package ai.belmetor.apm.compose.compose_spans

import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanEntity
import ai.belmetor.apm.networking.mapping.sessions.SessionJsonMapper
import ai.belmetor.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

internal class ComposeSpansSessionJsonMapper(
    private val mapper: Mapper<List<ComposeSpanEntity>?, JSONArray?>,
) : SessionJsonMapper {
    override fun map(model: SessionCacheModel, sessionJsonObject: JSONObject) {
        // Sessions without layout bounds, or with an innerEnd of zero or below, get no cps entry
        // at all.
        val layoutBounds = model.layoutBounds ?: return
        if (layoutBounds.innerEnd <= 0) return

        val jsonObject = JSONObject()
        @Suppress("UNCHECKED_CAST")
        val spans = model.spans as List<ComposeSpanEntity>?
        val size = spans?.size ?: 0

        // Each count is written only when positive, and a null span list counts as size 0.
        layoutBounds
            .remainingInner(size)
            .takeIf { it > 0 }
            ?.let { jsonObject.put("dcsl", it) }

        layoutBounds
            .outerEnd
            .takeIf { it > 0 }
            ?.let { jsonObject.put("dcrl", it) }

        // A null mapping result leaves out the list, but the object is still attached.
        mapper.map(spans)
            ?.also { jsonObject.put("cl", it) }

        // append jsonObject to session object
        sessionJsonObject.put("cps", jsonObject)
    }
}
