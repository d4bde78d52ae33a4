/*
 * Turns WebView callbacks into trace events and sends them to the repository under the beginTime
 * each callback passes. Navigation, page and error callbacks, and both onLoadUrl overloads, first
 * try to record a size event; the repository only takes it while that beginTime's trace is
 * incomplete. Loading a URL also schedules Web Vitals injection on the main thread and stores the
 * result in vitalsReady. onPageFinished later reads that flag and starts monitoring. flush is the
 * only call that uses webViewExecutor; every other event reaches the repository on the calling
 * thread.
 */
package ai.belmetor.apm.webview.webview_trace.handler

import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.apm.webview.vital.VitalsListener
import ai.belmetor.apm.webview.vital.WebVitalsBridge
import ai.belmetor.apm.webview.webview_trace.model.event.NavigationEvent
import ai.belmetor.apm.webview.webview_trace.model.event.TraceEvent
import ai.belmetor.apm.webview.webview_trace.model.event.WebViewLoadDataEvent
import ai.belmetor.apm.webview.webview_trace.model.event.WebViewLoadDataWithBaseUrlEvent
import ai.belmetor.apm.webview.webview_trace.model.event.WebViewLoadUrlEvent
import ai.belmetor.apm.webview.webview_trace.model.event.WebViewPostUrlEvent
import ai.belmetor.apm.webview.webview_trace.model.event.WebViewSizeEvent
import ai.belmetor.apm.webview.webview_trace.util.WebViewSizeEventResolver
import ai.belmetor.apm.webview.webview_trace.util.WebViewUrlSanitizer
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.model.TimeCapture
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.util.concurrent.Executor

internal class WebViewEventHandler(
    private val uiTraceId: Long,
    private val repository: WebViewTraceRepository,
    private val sizeEventResolver: WebViewSizeEventResolver,
    private val javaScriptInterface: WebVitalsBridge,
    private val vitalsListenerFactory: ParameterizedFactory<VitalsListener, Long>,
    private val webViewExecutor: Executor,
    private val mainThreadExecutor: Executor,
    private val urlSanitizer: WebViewUrlSanitizer,
) : WebViewTraceHandler {
    /**
     * Shared by every beginTime and holding only the latest injection result. It is written on the
     * main thread and read on the callback thread. It starts false, so monitoring cannot start
     * before any loadUrl injection has run.
     */
    private var vitalsReady = false

    /**
     * Ends, on webViewExecutor, every session whose trace carries this handler's uiTraceId.
     */
    override fun flush() {
        webViewExecutor.execute {
            repository.onTraceEnded(uiTraceId)
        }
    }

    fun onLoadUrl(beginTime: Long, webView: WebView, url: String?, timeCapture: TimeCapture) {
        recordLoadUrl(beginTime, webView, url, timeCapture)
    }

    /**
     * Shares recordLoadUrl with the other overload, so both sanitize the URL, resolve size and
     * schedule injection.
     */
    fun onLoadUrl(
        beginTime: Long,
        webView: WebView,
        url: String?,
        additionalHttpHeaders: Map<String, String>?,
        timeCapture: TimeCapture
    ) {
        recordLoadUrl(beginTime, webView, url, timeCapture)
    }

    /**
     * Unlike onLoadUrl, this path neither resolves size nor schedules vitals injection.
     */
    fun onPostUrl(
        beginTime: Long,
        webView: WebView,
        url: String?,
        postData: ByteArray?,
        timeCapture: TimeCapture
    ) {
        recordEvent(beginTime, WebViewPostUrlEvent(
            uiTraceId = uiTraceId,
            eventTimeCapture = EventTimeMetricCapture.from(timeCapture)
        ))
    }

    fun onLoadData(beginTime: Long, webView: WebView, timeCapture: TimeCapture) {
        recordEvent(beginTime, WebViewLoadDataEvent(
            uiTraceId = uiTraceId,
            eventTimeCapture = EventTimeMetricCapture.from(timeCapture)
        ))
    }

    fun onLoadDataWithBaseUrl(beginTime: Long, webView: WebView, timeCapture: TimeCapture) {
        recordEvent(beginTime, WebViewLoadDataWithBaseUrlEvent(
            uiTraceId = uiTraceId,
            eventTimeCapture = EventTimeMetricCapture.from(timeCapture)
        ))
    }

    /**
     * A null view skips only the size lookup; the event is still recorded.
     */
    fun shouldOverrideUrlLoadingStarted(
        beginTime: Long,
        webView: WebView?,
        request: WebResourceRequest?,
        timeCapture: TimeCapture
    ) {
        if (webView != null) resolveWebViewSize(webView, beginTime)
        recordEvent(beginTime, TraceEvent(4, EventTimeMetricCapture.from(timeCapture)))
    }

    fun shouldOverrideUrlLoadingEnded(
        beginTime: Long,
        webView: WebView?,
        request: WebResourceRequest?,
        handled: Boolean,
        timeCapture: TimeCapture
    ) {
        // A null request counts as having no gesture.
        val hasGesture = request?.hasGesture() ?: false
        recordEvent(beginTime, NavigationEvent(
            hasGesture = hasGesture,
            handled = handled,
            eventTimeCapture = EventTimeMetricCapture.from(timeCapture)
        ))
    }

    fun onPageStarted(
        beginTime: Long,
        webView: WebView?,
        url: String?,
        favicon: Bitmap?,
        timeCapture: TimeCapture
    ) {
        if (webView != null) resolveWebViewSize(webView, beginTime)
        recordEvent(beginTime, TraceEvent(6, EventTimeMetricCapture.from(timeCapture)))
    }

    fun onPageFinished(beginTime: Long, webView: WebView?, url: String?, timeCapture: TimeCapture) {
        if (webView != null) resolveWebViewSize(webView, beginTime)
        recordEvent(beginTime, TraceEvent(7, EventTimeMetricCapture.from(timeCapture)))
        // Runs after the event is recorded, so the vitals check sees session state that already
        // includes this event.
        attachVitalsIfReady(beginTime, webView)
    }

    fun onReceivedError(
        beginTime: Long,
        webView: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
        timeCapture: TimeCapture
    ) {
        if (webView != null) resolveWebViewSize(webView, beginTime)
        recordEvent(beginTime, TraceEvent(8, EventTimeMetricCapture.from(timeCapture)))
    }

    fun onReceivedHttpError(
        beginTime: Long,
        webView: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
        timeCapture: TimeCapture
    ) {
        if (webView != null) resolveWebViewSize(webView, beginTime)
        recordEvent(beginTime, TraceEvent(9, EventTimeMetricCapture.from(timeCapture)))
    }

    private fun recordLoadUrl(
        beginTime: Long,
        webView: WebView,
        url: String?,
        timeCapture: TimeCapture
    ) {
        recordEvent(beginTime, WebViewLoadUrlEvent(
            uiTraceId = uiTraceId,
            url = urlSanitizer(url),
            eventTimeCapture = EventTimeMetricCapture.from(timeCapture)
        ))
        // Runs after the load event is recorded. In WebViewTraceRepositoryImpl, isTraceComplete is
        // true when no session exists for beginTime, so doing this first would skip the size event
        // if the load event is what opens the session.
        resolveWebViewSize(webView, beginTime)
        scheduleVitalsInjection(webView)
    }

    private fun scheduleVitalsInjection(webView: WebView) {
        // The injection is posted, so a page-finished callback that arrives before it runs still
        // sees the previous vitalsReady value.
        mainThreadExecutor.execute {
            vitalsReady = javaScriptInterface.attachJavascriptInterface(webView)
        }
    }

    private fun attachVitalsIfReady(beginTime: Long, webView: WebView?) {
        // Stops unless a view is given, the session for beginTime has an active vitals flow, and
        // injection succeeded.
        val target = webView
            ?.takeIf { isTracked(beginTime) }
            ?.takeIf { vitalsReady }
            ?: return
        // A new listener is created on each call, bound to beginTime, so its vitals reach only that
        // trace.
        val vitalsListener = vitalsListenerFactory.create(beginTime)
        dispatchVitalsListener(target, vitalsListener)
    }

    private fun dispatchVitalsListener(view: WebView, listener: VitalsListener) {
        // startMonitoring is posted to the main thread, like the injection.
        mainThreadExecutor.execute {
            javaScriptInterface.startMonitoring(view, listener)
        }
    }

    private fun isTracked(beginTime: Long): Boolean {
        // False when no session exists for beginTime.
        return repository.isVitalsActive(beginTime)
    }

    /**
     * The chain stops at the first miss: a trace that is complete or absent, a zero width or
     * height (for example 1080x0), or a null resolver result. Otherwise a WebViewSizeEvent
     * carrying the resolved fullScreen flag is recorded. Any Throwable is reported as non-fatal
     * and swallowed, so the calling callback still records its own event.
     */
    private fun resolveWebViewSize(webView: WebView, beginTime: Long) {
        try {
            webView
                .takeIf { shouldResolveSize(beginTime) }
                ?.takeIf { hasNonZeroSize(it) }
                ?.let { resolveViewportSize(it) }
                ?.let { createSizeEvent(it) }
                ?.also { recordEvent(beginTime, it) }
        } catch (t: Throwable) {
            IBGDiagnostics.reportNonFatal(t, "Error while resolving WebViewSize")
        }
    }

    private fun shouldResolveSize(beginTime: Long): Boolean {
        // Once a size event has set the fullscreen state, later lookups for this beginTime are
        // skipped.
        return !repository.isTraceComplete(beginTime)
    }

    private fun hasNonZeroSize(webView: WebView): Boolean {
        return webView.width != 0 && webView.height != 0
    }

    private fun resolveViewportSize(webView: WebView): Boolean? {
        // The resolver's Boolean becomes the fullScreen flag; null means no event is recorded.
        return sizeEventResolver.resolve(webView.width, webView.height)
    }

    private fun createSizeEvent(fullScreen: Boolean): WebViewSizeEvent {
        return WebViewSizeEvent(fullScreen)
    }

    private fun recordEvent(beginTime: Long, event: TraceEvent) {
        repository.onEvent(beginTime, event)
    }
}
