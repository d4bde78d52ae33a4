package ai.belmetor.apm.webview.webview_trace.handler

import ai.belmetor.apm.webview.webview_trace.model.event.TraceEvent

/**
 * The running web view traces of one UI trace, keyed by the beginTime of each web view capture.
 */
internal interface WebViewTraceRepository {
    fun onEvent(beginTime: Long, event: TraceEvent)

    /** Ends and saves every trace of the UI trace [uiTraceId]. */
    fun onTraceEnded(uiTraceId: Long)

    /** True when the trace has its size, or when there is no trace for [beginTime]. */
    fun isTraceComplete(beginTime: Long): Boolean

    /** True once the page of the trace has started and finished. */
    fun isVitalsActive(beginTime: Long): Boolean
}
