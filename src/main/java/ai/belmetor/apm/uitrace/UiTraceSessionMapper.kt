/*
 * Adds a "uis" section to a session's JSON, holding the mapped trace list under "uil" plus counter
 * fields taken from the session's layout bounds. The list is built through the injected mapper
 * only when the session has trace models. The section is skipped when there is no list and
 * totalWidth is not positive. Each counter writer puts a stored bounds value and a value the
 * bounds compute from a session total, and leaves out any that equals zero.
 */
package ai.belmetor.apm.uitrace

import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.apm.networking.mapping.sessions.SessionFeatureMapper
import ai.belmetor.apm.networking.mapping.uitrace.UiTraceMapper
import org.json.JSONObject

class UiTraceSessionMapper(private val mapper: UiTraceMapper) : SessionFeatureMapper {

    private fun writeCounters(json: JSONObject, session: SessionCacheModel) {
        writeDroppedFrames(json, session)
        writeSlowRenderCounts(json, session)
        writeFrozenRenderCounts(json, session)
        writeWebViewCounts(json, session)
    }

    private fun writeDroppedFrames(json: JSONObject, session: SessionCacheModel) {
        val bounds = session.layoutBounds ?: return
        bounds.bottomInset.takeIf { it != 0 }?.let { json.put("dcrl", it) }

        // A null trace list counts as 0 here, so "dcsl" can still be written.
        val uiTraceCount = session.screenLoadingCacheModels?.size ?: 0
        bounds.remainingWidth(uiTraceCount).takeIf { it != 0 }?.let { json.put("dcsl", it) }
    }

    private fun writeSlowRenderCounts(json: JSONObject, session: SessionCacheModel) {
        val bounds = session.layoutBounds ?: return
        bounds.spanEnd.takeIf { it != 0 }?.let { json.put("sr_s_dcrl", it) }

        // Unlike the dropped-frame case, a null trace list skips the "sr_s_dcsl" key entirely.
        val totalSlowRendering = session.screenLoadingCacheModels?.sumOf { it.slowRenderCount } ?: return
        bounds.remainingSpan(totalSlowRendering).takeIf { it != 0 }?.let { json.put("sr_s_dcsl", it) }
    }

    private fun writeFrozenRenderCounts(json: JSONObject, session: SessionCacheModel) {
        val bounds = session.layoutBounds ?: return
        bounds.spanWidth.takeIf { it != 0 }?.let { json.put("sr_f_dcrl", it) }

        // A null trace list skips "sr_f_dcsl" but keeps "sr_f_dcrl" if it was written above.
        val totalFrozenRendering = session.screenLoadingCacheModels?.sumOf { it.frozenRenderCount } ?: return
        bounds.remainingSpanHeight(totalFrozenRendering).takeIf { it != 0 }?.let { json.put("sr_f_dcsl", it) }
    }

    private fun writeWebViewCounts(json: JSONObject, session: SessionCacheModel) {
        val bounds = session.layoutBounds ?: return
        bounds.outerStart.takeIf { it != 0 }?.let { json.put("wv_dcrl", it) }

        // The session's webViewCount is passed directly, so this key does not depend on the trace
        // list.
        bounds.remainingOuter(session.webViewCount).takeIf { it != 0 }?.let { json.put("wv_dcsl", it) }
    }

    override fun map(model: SessionCacheModel, sessionJsonObject: JSONObject) {
        // takeIf turns an empty list into null, so the mapper is only called with at least one
        // model.
        val uiTraceJsonList = model.screenLoadingCacheModels.takeIf { !it.isNullOrEmpty() }?.let(mapper::map)
        val bounds = model.layoutBounds

        val totalWidth = bounds?.totalWidth ?: 0
        // If totalWidth is 0 and there are no trace models, nothing is added; if totalWidth is 3,
        // the counters are written even without a list.
        val uiTracesJson = if (totalWidth > 0 || uiTraceJsonList != null) JSONObject() else null
        uiTracesJson ?: return

        writeCounters(uiTracesJson, model)

        uiTraceJsonList?.let { uiTracesJson.put("uil", it) }
        sessionJsonObject.put("uis", uiTracesJson)
    }
}
