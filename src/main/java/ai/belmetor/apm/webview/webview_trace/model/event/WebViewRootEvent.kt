/*
 * Root events are the load calls that can open a web view trace, and each is filed under the UI
 * trace given by uiTraceId. Every subclass fixes its type code from 0 to 3 and overrides copyWith
 * to rebuild its own class, so a final copy keeps its class and its data, such as the url.
 */
package ai.belmetor.apm.webview.webview_trace.model.event

import ai.belmetor.apm.model.EventTimeMetricCapture

/**
 * A load call of a web view: it starts a trace under the UI trace [uiTraceId].
 */
internal abstract class WebViewRootEvent(
    type: Int,
    val uiTraceId: Long,
    eventTimeCapture: EventTimeMetricCapture,
    isFinal: Boolean,
) : TraceEvent(type, eventTimeCapture, isFinal) {
    /**
     * Always true for every root event. The repository reads it before creating a session for the
     * event's beginTime.
     */
    val startsTrace: Boolean
        get() = true
}

internal class WebViewLoadUrlEvent(
    uiTraceId: Long,
    val url: String?,
    eventTimeCapture: EventTimeMetricCapture,
    isFinal: Boolean = false,
) : WebViewRootEvent(0, uiTraceId, eventTimeCapture, isFinal) {
    /**
     * The url is carried over, so a final copy can still set the trace's first url.
     */
    override fun copyWith(isFinal: Boolean) = WebViewLoadUrlEvent(uiTraceId, url, eventTimeCapture, isFinal)
}

internal class WebViewPostUrlEvent(uiTraceId: Long, eventTimeCapture: EventTimeMetricCapture, isFinal: Boolean = false) :
    WebViewRootEvent(1, uiTraceId, eventTimeCapture, isFinal) {
    override fun copyWith(isFinal: Boolean) = WebViewPostUrlEvent(uiTraceId, eventTimeCapture, isFinal)
}

internal class WebViewLoadDataEvent(uiTraceId: Long, eventTimeCapture: EventTimeMetricCapture, isFinal: Boolean = false) :
    WebViewRootEvent(2, uiTraceId, eventTimeCapture, isFinal) {
    override fun copyWith(isFinal: Boolean) = WebViewLoadDataEvent(uiTraceId, eventTimeCapture, isFinal)
}

internal class WebViewLoadDataWithBaseUrlEvent(uiTraceId: Long, eventTimeCapture: EventTimeMetricCapture, isFinal: Boolean = false) :
    WebViewRootEvent(3, uiTraceId, eventTimeCapture, isFinal) {
    override fun copyWith(isFinal: Boolean) = WebViewLoadDataWithBaseUrlEvent(uiTraceId, eventTimeCapture, isFinal)
}
