package ai.belmetor.apm.webview.webview_trace.flow

import ai.belmetor.apm.webview.webview_trace.model.event.TraceEvent

/**
 * One rule over the events of a web view trace.
 */
internal interface WebViewFlow {
    /** False stops later flows from seeing [event] and keeps it out of the trace. */
    fun accept(event: TraceEvent): Boolean

    fun isComplete(): Boolean

    /** A final event to dispatch again, which closes the current trace; null when there is none. */
    fun getResult(): TraceEvent?
}
