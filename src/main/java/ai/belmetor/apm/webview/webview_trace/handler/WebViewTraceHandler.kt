package ai.belmetor.apm.webview.webview_trace.handler

/**
 * Web view traces of one UI trace; [flush] ends and saves them when the UI trace ends.
 */
interface WebViewTraceHandler {
    fun flush()
}
