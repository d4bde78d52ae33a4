package ai.belmetor.apm.webview.webview_trace.handler

import ai.belmetor.apm.webview.webview_trace.model.WebViewCacheModel

/**
 * Stored web view traces (table apm_web_view_trace), each under the UI trace it ran in.
 */
internal interface WebViewCacheHandler {
    /** The row id, or -1 when the insert failed. */
    fun insert(webViewModel: WebViewCacheModel, uiTraceId: Long): Long

    fun getTraces(sessionId: Long): List<WebViewCacheModel>?

    /** Keeps the newest [numberOfInitialTraces] traces of the session; the deleted count. */
    fun deleteBySession(sessionId: String, numberOfInitialTraces: Int): Int

    /** Keeps the newest [sessionTraceLimit] traces overall; the deleted count. */
    fun deleteOldTraces(sessionTraceLimit: Int): Int

    /** The session of the UI trace [webViewTraceId]. */
    fun getSessionId(webViewTraceId: Long): String?

    fun clear()
}
