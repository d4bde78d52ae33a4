package ai.belmetor.apm.webview.webview_trace.handler

import ai.belmetor.apm.webview.vital.VitalsListener
import ai.belmetor.apm.webview.webview_trace.model.event.WebViewVitalEvent
import java.util.concurrent.Executor

/**
 * A [VitalsListener] that translates received JavaScript vitals
 * into [WebViewVitalEvent] instances emitted to the [WebViewTraceRepository].
 *
 * Created per-WebView capture by [WebViewTraceRecordFactory]. Each emitter is bound to a single
 * `beginTime`.
 */
internal class WebViewVitalsEmitter(
    private val beginTime: Long,
    private val repository: WebViewTraceRepository,
    private val executor: Executor,
) : VitalsListener {
    private fun emitEvent(event: WebViewVitalEvent) {
        // Every vital is handed to executor before reaching the repository. It is not delivered on
        // the caller's thread.
        executor.execute { repository.onEvent(beginTime, event) }
    }

    override fun onCls(cls: Double) {
        emitEvent(WebViewVitalEvent("cls", cls))
    }

    override fun onFid(fid: Double) {
        // Scaled by 1000 before storing, e.g. 2.5 becomes 2500.0. cls is stored unscaled.
        emitEvent(WebViewVitalEvent("fid_mus", fid * 1000))
    }

    override fun onLCP(lcp: Double) {
        emitEvent(WebViewVitalEvent("lcp_mus", lcp * 1000))
    }
}
