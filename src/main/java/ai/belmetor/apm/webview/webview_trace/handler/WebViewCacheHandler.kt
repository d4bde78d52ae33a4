package ai.belmetor.apm.webview.webview_trace.handler

import ai.belmetor.apm.webview.webview_trace.model.WebViewCacheModel

/**
 * Stored web view traces (table apm_web_view_trace), each under the UI trace it ran in.
 */
internal interface WebViewCacheHandler {
    /** The row id, or -1 when the insert failed. */
    fun insert(webViewModel: WebViewCacheModel, uiTraceId: Long): Long

    fun getTraces(uiTraceId: Long): List<WebViewCacheModel>?

    /** Keeps the newest [keepCount] traces of the session; the deleted count. */
    fun deleteBySession(sessionId: String, keepCount: Int): Int

    /** Keeps the newest [keepCount] traces overall; the deleted count. */
    fun deleteOldTraces(keepCount: Int): Int

    /** The session of the UI trace [uiTraceId]. */
    fun getSessionId(uiTraceId: Long): String?

    fun clear()
}
