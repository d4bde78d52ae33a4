package ai.belmetor.apm.webview.webview_trace.handler

import ai.belmetor.apm.webview.webview_trace.flow.WebViewFlow
import ai.belmetor.apm.webview.webview_trace.model.WebViewTraceModel
import ai.belmetor.apm.webview.webview_trace.model.event.TraceEvent
import ai.belmetor.apm.webview.webview_trace.model.event.WebViewLoadUrlEvent
import ai.belmetor.apm.webview.webview_trace.model.event.WebViewRootEvent
import ai.belmetor.apm.webview.webview_trace.model.event.WebViewSizeEvent
import ai.belmetor.apm.webview.webview_trace.model.event.WebViewVitalEvent

/**
 * Holds a single WebView trace.
 *
 * Events accepted by [flows] are applied to the trace, while [vitalsFlow] tells whether
 * Web Vitals are being tracked.
 *
 * The trace ([WebViewTraceModel]) is considered complete when the [WebViewSizeEvent] event is received.
 */
internal class WebViewTraceFlow(
    private val flows: WebViewFlow,
    private val vitalsFlow: WebViewFlow
) {

    private var trace: WebViewTraceModel? = null

    fun getTrace(): WebViewTraceModel? = trace

    fun processEvent(event: TraceEvent): TraceEvent? {
        if (flows.accept(event)) {
            // Only a root event creates the trace. Accepted events that arrive before it are not
            // applied.
            if (trace == null && event is WebViewRootEvent) {
                trace = WebViewTraceModel(
                    uiTraceId = event.uiTraceId,
                    firstEventTimeCapture = event.eventTimeCapture
                )
            }
            trace?.let { applyEvent(it, event) }
        }
        // The flow's current event is returned to the caller, which dispatches it again.
        return flows.getResult()
    }

    fun isVitalsFlowActive(): Boolean = vitalsFlow.isComplete()

    /**
     * A trace is considered complete when a [WebViewSizeEvent] has been received,
     * which carries the fullscreen state.
     */
    fun isComplete(): Boolean = trace?.hasFullScreen() == true

    /**
     * Applies a specific [event] to the current [target] trace model.
     */
    private fun applyEvent(target: WebViewTraceModel, event: TraceEvent) {
        if (event.isTimed) {
            target.lastEventTimeCapture = event.eventTimeCapture
        }
        when (event) {
            is WebViewLoadUrlEvent -> applyLoadUrl(target, event)
            is WebViewVitalEvent -> applyJsEvent(target, event)
            is WebViewSizeEvent -> applySizeEvent(target, event)
        }
    }

    private fun applyLoadUrl(target: WebViewTraceModel, event: WebViewLoadUrlEvent) {
        // The first loaded URL is kept. Later loads do not replace it.
        target.url ?: run { target.url = event.url }
    }

    private fun applyJsEvent(target: WebViewTraceModel, event: WebViewVitalEvent) {
        // The vitals map is created on first use. A repeated key overwrites the earlier value.
        val vitals = target.vitals ?: HashMap<String, Double>().also { target.vitals = it }
        vitals[event.key] = event.value
    }

    private fun applySizeEvent(target: WebViewTraceModel, event: WebViewSizeEvent) {
        // Only the first size event counts. Later ones cannot change fullScreen.
        if (target.hasFullScreen().not()) {
            target.isFullScreen = event.fullScreen
        }
    }
}
