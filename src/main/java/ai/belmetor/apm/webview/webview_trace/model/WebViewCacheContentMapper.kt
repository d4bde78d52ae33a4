/*
 * Builds the storage row for a cached WebView trace, tagged with an optional UI trace id. Its
 * column names match those `WebViewCacheParser` reads back.
 */
package ai.belmetor.apm.webview.webview_trace.model

import ai.belmetor.library.map.Mapper
import android.content.ContentValues

internal class WebViewCacheContentMapper : Mapper<Pair<WebViewCacheModel, Long?>, ContentValues> {

    override fun map(from: Pair<WebViewCacheModel, Long?>): ContentValues {
        val (webViewCache, uiTraceId) = from
        return ContentValues().apply {
            put("url", webViewCache.url)
            put("start_timestamp_micro", webViewCache.startTimeStampMicro)
            put("duration_micro", webViewCache.durationMicro)
            put("vitals_json", webViewCache.vitalsJson)
            put("is_full_screen", webViewCache.isFullScreen)
            // A null id is stored as a null column value.
            put("ui_trace_id", uiTraceId)
        }
    }
}
