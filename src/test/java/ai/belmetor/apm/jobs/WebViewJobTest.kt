/*
 * Shows an activity, takes the single web-view event handler from the core registry, and plays a
 * load, page start and page finish on a screen-sized WebView with JavaScript on. Once the vitals
 * bridge is attached, an LCP value is pushed through it, and pausing the activity ends its UI
 * trace. The stored web-view trace must carry the URL, that UI trace's id and the vital converted
 * to microseconds.
 */
package ai.belmetor.apm.jobs

import ai.belmetor.apm.webview.vital.WebVitalsBridge
import ai.belmetor.apm.webview.webview_trace.handler.WebViewEventHandler
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.model.TimeCapture
import android.app.Activity
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 10: a web view loaded while an activity is on screen is stored with its vitals under the running UI trace. */
@RunWith(RobolectricTestRunner::class)
class WebViewJobTest {
    @Test
    fun `a web view load and its vitals are stored under the running UI trace`() {
        ApmHost.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val registry = CoreServiceLocator.getWebViewEventListenerRegistry()
        ApmHost.await { registry.items.isNotEmpty() }
        val handler = registry.items.single() as WebViewEventHandler
        val screen = activity.get().resources.displayMetrics
        // Setting right and bottom sizes the view to the screen without a layout pass.
        val webView = WebView(activity.get()).apply {
            settings.javaScriptEnabled = true
            right = screen.widthPixels
            bottom = screen.heightPixels
        }
        val url = "https://shop.test/cart"
        handler.onLoadUrl(1, webView, url, TimeCapture())
        // The bridge is attached as a JavaScript interface after onLoadUrl, so the test waits for
        // it before playing the page events.
        ApmHost.await { shadowOf(webView).getJavascriptInterface("BelmetorVitals") != null }
        handler.onPageStarted(1, webView, url, null, TimeCapture())
        handler.onPageFinished(1, webView, url, TimeCapture())
        ApmHost.await { true } // the vitals listener is set on the main thread
        (shadowOf(webView).getJavascriptInterface("BelmetorVitals") as WebVitalsBridge).onLCP(1200.0)
        activity.pause() // ends the UI trace, which flushes its web-view traces

        ApmHost.await { ApmHost.rows("apm_web_view_trace").isNotEmpty() }
        val trace = ApmHost.rows("apm_web_view_trace").single()
        assertEquals(url to ApmHost.rows("apm_ui_traces").single()["id"], trace["url"] to trace["ui_trace_id"])
        // An LCP of 1200.0 milliseconds is stored as 1200000 under lcp_mus.
        assertEquals(1_200_000L, JSONObject(trace["vitals_json"]!!).getLong("lcp_mus"))
    }
}
