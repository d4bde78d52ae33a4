/*
 * Persists a mapped WebView trace under its uiTraceId and then enforces limits. After a successful
 * insert it counts the trace in session metadata and trims the session to the request limit. It
 * then trims all traces to the store limit and records the session trim as dropped. Nothing is
 * written when tracing is disabled or the uiTraceId has no session.
 */
package ai.belmetor.apm.webview.webview_trace.handler

import ai.belmetor.apm.cache.handler.session.SessionMetaDataCacheHandler
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.webview.webview_trace.configuration.TraceConfigurations
import ai.belmetor.apm.webview.webview_trace.model.WebViewCacheModel

internal class WebViewTraceSaverImpl(
    private val webViewsCacheHandler: WebViewCacheHandler,
    private val metaDataCacheHandler: SessionMetaDataCacheHandler,
    private val configurations: TraceConfigurations,
    private val logger: InternalApmLogger
) : WebViewTraceSaver {

    override fun saveTrace(
        model: WebViewCacheModel,
        uiTraceId: Long
    ) {
        if (configurations.enabled) {
            val sessionId = webViewsCacheHandler.getSessionId(uiTraceId) ?: run {
                logger.logDebug("No sessions found, skipping saving WebView trace")
                return
            }
            // An insert result of -1 is treated as failure: nothing is counted and nothing is
            // trimmed.
            webViewsCacheHandler.insert(model, uiTraceId)
                .takeIf { it != -1L }
                ?.also { metaDataCacheHandler.addToWebViewsTotalCount(sessionId, 1) }
                ?.also {
                    val droppedCount = webViewsCacheHandler.deleteBySession(sessionId, configurations.getRequestLimit())
                    // Only the per-session deletion above counts toward the dropped total; this
                    // global trim is not counted.
                    webViewsCacheHandler.deleteOldTraces(configurations.getStoreLimit())
                    droppedCount.takeIf { it > 0 }?.let {
                        metaDataCacheHandler.addToWebViewsDroppedCount(sessionId, droppedCount)
                        logger.logInfo("Web Views spans dropped count: $droppedCount")
                    }
                }
        }
    }

    override fun clearCaches() {
        // Clears both the trace cache and the session metadata.
        webViewsCacheHandler.clear()
        metaDataCacheHandler.clear()
    }

    internal companion object
}
