/*
 * Mutable record of one WebView trace under a fixed UI trace id. The other fields fill in over
 * time, except the first capture, which is set only at construction.
 */
package ai.belmetor.apm.webview.webview_trace.model

import ai.belmetor.apm.model.EventTimeMetricCapture

internal data class WebViewTraceModel(
    val uiTraceId: Long,
    var url: String? = null,
    val firstEventTimeCapture: EventTimeMetricCapture? = null,
    var lastEventTimeCapture: EventTimeMetricCapture? = null,
    var isFullScreen: Boolean? = null,
    var vitals: MutableMap<String, Double>? = null,
) {

    fun hasFullScreen(): Boolean {
        return isFullScreen != null
    }

    /**
     * Checks exactly the four fields `WebViewCacheMapper` requires. Vitals are optional.
     */
    fun isComplete(): Boolean {
        return url != null &&
            firstEventTimeCapture != null &&
            lastEventTimeCapture != null &&
            isFullScreen != null
    }
}
