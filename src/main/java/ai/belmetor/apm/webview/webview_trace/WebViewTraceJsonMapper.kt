package ai.belmetor.apm.webview.webview_trace

import ai.belmetor.apm.webview.webview_trace.model.WebViewCacheModel
import ai.belmetor.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The web views of one UI trace in its session JSON: url, start and duration in microseconds,
 * the full-screen flag and the vitals object when there is one.
 */
internal class WebViewTraceJsonMapper : Mapper<@JvmSuppressWildcards List<WebViewCacheModel>, JSONArray> {
    override fun map(from: List<WebViewCacheModel>): JSONArray = JSONArray().apply {
        from.forEach { trace ->
            put(JSONObject().apply {
                put("u", trace.url)
                put("st", trace.startTimeStampMicro)
                put("dmus", trace.durationMicro)
                put("fs", trace.isFullScreen)
                trace.vitalsJson?.let { put("vl", JSONObject(it)) }
            })
        }
    }
}
