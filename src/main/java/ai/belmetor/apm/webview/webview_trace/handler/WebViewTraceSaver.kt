package ai.belmetor.apm.webview.webview_trace.handler

import ai.belmetor.apm.webview.webview_trace.model.WebViewCacheModel

/**
 * Stores finished web view traces under their UI trace, within the limits.
 */
internal interface WebViewTraceSaver {
    fun saveTrace(model: WebViewCacheModel, uiTraceId: Long)

    fun clearCaches()
}
