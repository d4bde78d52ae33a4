/*
 * Keeps one WebViewTraceFlow session per beginTime and routes each event through ordered steps. A
 * final event saves and removes the current session, a root event with startsTrace opens one, and
 * the event is then passed to that session. Whatever the session hands back is fed in again under
 * the same beginTime. Saving needs a complete trace that the configuration allows and the mapper
 * converts. onEvent and onTraceEnded clear all sessions while tracing is disabled.
 */
package ai.belmetor.apm.webview.webview_trace.handler

import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.webview.webview_trace.configuration.TraceConfigurations
import ai.belmetor.apm.webview.webview_trace.model.WebViewCacheModel
import ai.belmetor.apm.webview.webview_trace.model.WebViewTraceModel
import ai.belmetor.apm.webview.webview_trace.model.event.TraceEvent
import ai.belmetor.apm.webview.webview_trace.model.event.WebViewRootEvent
import ai.belmetor.library.map.Mapper

/**
 * Holds the active [WebViewTraceFlow] instances keyed by their beginTime,
 * applies incoming events to them and saves the finished traces.
 */
internal class WebViewTraceRepositoryImpl(
    private val configurations: TraceConfigurations,
    private val handler: WebViewTraceSaver,
    private val modelWrapperProvider: DependencyProvider<WebViewTraceFlow?>,
    private val mapper: Mapper<WebViewTraceModel, WebViewCacheModel?>,
    private val traces: MutableMap<Long, WebViewTraceFlow>,
) : WebViewTraceRepository {

    private fun ensureTrace(traces: MutableMap<Long, WebViewTraceFlow>, beginTime: Long) {
        if (beginTime !in traces) {
            // An existing session is kept. If the provider gives null, nothing is stored, and
            // later events for this beginTime are ignored.
            traces[beginTime] = modelWrapperProvider.invoke() ?: return
        }
    }

    private fun applyEvent(
        traces: MutableMap<Long, WebViewTraceFlow>,
        beginTime: Long,
        event: TraceEvent,
    ) {
        traces[beginTime]?.let { session ->
            // The event the session's flow reports back is dispatched again
            session.processEvent(event)?.let { onEvent(beginTime, it) }
        }
    }

    private fun startTraceIfRequested(event: TraceEvent, beginTime: Long) {
        if (event is WebViewRootEvent && event.startsTrace) {
            ensureTrace(traces, beginTime)
        }
    }

    private fun finishTraceIfNeeded(event: TraceEvent, beginTime: Long) {
        if (event.isFinal) {
            finishTrace(traces, beginTime)
        }
    }

    private fun finishTrace(
        traces: MutableMap<Long, WebViewTraceFlow>,
        beginTime: Long,
    ) {
        // The session is removed whether or not anything is saved, so incomplete or rejected
        // traces are discarded. For example, with partial views disabled and isFullScreen false,
        // the trace is dropped unsaved.
        val trace = traces[beginTime]?.getTrace()
            ?.takeIf { it.isComplete() }
            ?.takeIf { isTraceSendable(it) }
            ?.let { buildPayload(it) }
        if (trace != null) saveTrace(trace)
        traces -= beginTime
    }

    private fun isTraceSendable(trace: WebViewTraceModel): Boolean {
        // Unless partial views are enabled, only traces with isFullScreen == true are saved.
        return configurations.isPartialViewEnabled() || trace.isFullScreen == true
    }

    private fun buildPayload(trace: WebViewTraceModel) =
        mapper.map(trace)?.let { it to trace.uiTraceId }

    private fun saveTrace(cacheWebViewTrace: Pair<WebViewCacheModel, Long>) {
        handler.saveTrace(cacheWebViewTrace.first, cacheWebViewTrace.second)
    }

    private fun isEnabledOrClear(): Boolean {
        val isEnabled = configurations.enabled
        return isEnabled.also { if (it.not()) traces.clear() }
    }

    override fun onEvent(beginTime: Long, event: TraceEvent) {
        if (isEnabledOrClear()) {
            // A terminal event finishes the current trace before a root event may start a new one
            finishTraceIfNeeded(event, beginTime)
            startTraceIfRequested(event, beginTime)
            applyEvent(traces, beginTime, event)
        }
    }

    override fun onTraceEnded(uiTraceId: Long) {
        if (isEnabledOrClear()) {
            // filter builds a separate map, so finishTrace can remove entries from traces during
            // the loop. Sessions with no trace model yet never match and stay open.
            traces.filter { it.value.getTrace()?.uiTraceId == uiTraceId }.keys
                .forEach { beginTime ->
                    finishTrace(traces, beginTime)
                }
        }
    }

    override fun isTraceComplete(beginTime: Long): Boolean {
        // A missing session counts as complete, so size resolution skips it.
        return traces[beginTime]?.isComplete() ?: true
    }

    override fun isVitalsActive(beginTime: Long): Boolean {
        // A missing session counts as inactive.
        return traces[beginTime]?.isVitalsFlowActive() ?: false
    }

    internal companion object
}
