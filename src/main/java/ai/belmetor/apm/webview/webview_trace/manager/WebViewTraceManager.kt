package ai.belmetor.apm.webview.webview_trace.manager

import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceHandler

/**
 * The web view switch, and the handlers of running UI traces in the core's web view listener
 * registry.
 */
interface WebViewTraceManager {
    fun setEnabled(enabled: Boolean)
    fun runCleanupIfDisabled()
    fun addListener(listener: WebViewTraceHandler)
    fun removeListener(listener: WebViewTraceHandler)
}
