package ai.belmetor.apm.webview.webview_trace.manager

import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceHandler

/**
 * Holds the web view trace handlers of running UI traces.
 */
interface WebViewTraceManager {
    fun addListener(listener: WebViewTraceHandler)
    fun removeListener(listener: WebViewTraceHandler)
}
