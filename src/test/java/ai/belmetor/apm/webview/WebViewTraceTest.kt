/*
 * Exercises web view tracing from handler registration to stored rows. The manager registers a
 * per-UI-trace WebViewEventHandler in the core registry. The handler turns load and page
 * callbacks, plus vitals posted through a JavaScript bridge, into records that the saver writes
 * under UI trace 7. setUp turns on six switches, parses a configuration with web views enabled,
 * empties the registry and both tables, seeds the UI trace row and builds cache, saver and
 * manager. startUiTrace then adds one handler and returns the registered instance.
 */
package ai.belmetor.apm.webview

import ai.belmetor.apm.cache.handler.session.SessionCacheHandlerImpl
import ai.belmetor.apm.configuration.ApmSettingsImpl
import ai.belmetor.apm.configuration.SharedPreferencesPropertyFactory
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.webview.vital.WebVitalsBridge
import ai.belmetor.apm.webview.webview_trace.configuration.WebViewTraceConfigParser
import ai.belmetor.apm.webview.webview_trace.configuration.WebViewTraceConfigStore
import ai.belmetor.apm.webview.webview_trace.flow.CollectorWebViewFlow
import ai.belmetor.apm.webview.webview_trace.flow.CompositeWebViewFlow
import ai.belmetor.apm.webview.webview_trace.flow.ConfigurableWebViewFlow
import ai.belmetor.apm.webview.webview_trace.flow.UpdaterWebViewFlow
import ai.belmetor.apm.webview.webview_trace.handler.WebViewCacheHandlerImpl
import ai.belmetor.apm.webview.webview_trace.handler.WebViewEventHandler
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceFlow
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceHandler
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceRecordFactory
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceRepositoryImpl
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceSaverImpl
import ai.belmetor.apm.webview.webview_trace.manager.WebViewTraceManagerImpl
import ai.belmetor.apm.webview.webview_trace.model.VitalsJsonMapper
import ai.belmetor.apm.webview.webview_trace.model.WebViewCacheMapper
import ai.belmetor.apm.webview.webview_trace.util.WebViewSizeEventResolver
import ai.belmetor.apm.webview.webview_trace.util.WebViewUrlSanitizerImpl
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.model.TimeCapture
import ai.belmetor.library.util.LimitConstraintApplier
import ai.belmetor.library.webview.di.ExternalWebViewServiceLocator
import android.content.ContentValues
import android.util.DisplayMetrics
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class WebViewTraceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One preferences file backs both the settings and the configuration store's properties.
     */
    private val prefs = app.getSharedPreferences("web_view_trace_test", 0)
    private val settings = ApmSettingsImpl(LimitConstraintApplier(), null) { prefs }
    private val config = WebViewTraceConfigStore(
        settings, LimitConstraintApplier(), SharedPreferencesPropertyFactory(prefs),
        ExternalWebViewServiceLocator.getExternalWebViewConfigurationsProvider()
    )
    private val direct = Executor { it.run() }
    /**
     * The registry comes from the core locator and outlives each test, so setUp unregisters
     * whatever is left in it.
     */
    private val registry = CoreServiceLocator.getWebViewEventListenerRegistry()
    private val logger = InternalApmLogger(settings)
    private lateinit var cache: WebViewCacheHandlerImpl
    private lateinit var saver: WebViewTraceSaverImpl
    private lateinit var manager: WebViewTraceManagerImpl
    /**
     * The 100 × 200 bounds match the display metrics built in startUiTrace, which is why the
     * stored trace at 472 is full screen.
     */
    private val webView = WebView(app).apply {
        settings.javaScriptEnabled = true
        right = 100
        bottom = 200
    }

    @Before
    fun setUp() {
        // Each of the six setters is called with true.
        listOf<(Boolean) -> Unit>(
            settings::setApmFeatureAvailable, settings::setApmSdkEnabled, settings::setAutoUiTracesFeatureEnabled,
            settings::setAutoUiTracesSdkEnabled, settings::setScreenLoadingFeatureEnabled, settings::setScreenLoadingSdkEnabled
        ).forEach { it(true) }
        // Web view tracing also has to be enabled by this parsed configuration.
        WebViewTraceConfigParser(config).parseConfiguration(JSONObject("""{"ui":{"webviews":{"enabled":true}}}"""))
        registry.items.forEach { registry.unregister(it) }
        DatabaseManager.init(app)
        val db = DatabaseManager.getInstance().openDatabase()
        // Both tables are emptied and one UI trace row with id UI_TRACE in session "s1" is seeded,
        // so traces are saved and read back under that id.
        db.delete("apm_web_view_trace", null, null)
        db.delete("apm_ui_traces", null, null)
        db.insert("apm_ui_traces", null, ContentValues().apply { put("id", UI_TRACE); put("session_id", "s1") })
        cache = WebViewCacheHandlerImpl(DatabaseManager.getInstance(), logger)
        saver = WebViewTraceSaverImpl(cache, SessionCacheHandlerImpl(), config, logger)
        manager = WebViewTraceManagerImpl(config, settings, { saver }, { logger }, direct, registry)
    }

    /** The handler of one UI trace, registered as the UI trace start does; the core calls it back. */
    private fun startUiTrace(): WebViewEventHandler {
        // Each flow is a composite of configurable, collector and updater steps. The same updater
        // instance is also handed to WebViewTraceFlow.
        val repository = WebViewTraceRepositoryImpl(config, saver, {
            val updater = UpdaterWebViewFlow()
            WebViewTraceFlow(CompositeWebViewFlow(listOf(ConfigurableWebViewFlow(config), CollectorWebViewFlow(), updater)), updater)
        }, WebViewCacheMapper(VitalsJsonMapper()), HashMap())
        // Display size equals the view size set on webView.
        val metrics = DisplayMetrics().apply { widthPixels = 100; heightPixels = 200 }
        manager.addListener(
            WebViewEventHandler(
                UI_TRACE, repository, WebViewSizeEventResolver({ metrics }, config), WebVitalsBridge(),
                WebViewTraceRecordFactory(repository, direct), direct, direct, WebViewUrlSanitizerImpl()
            )
        )
        // Returns the instance the registry actually holds; single() fails if registration did not
        // happen or happened twice.
        return registry.items.single() as WebViewEventHandler
    }

    /**
     * Converts milliseconds to nanoseconds; for example, at(500) is 500_000_000.
     */
    private fun at(ms: Long) = object : TimeCapture() {
        override fun getTimeNano() = ms * 1_000_000
    }

    private fun stored() = cache.getTraces(UI_TRACE)!!.map { it.url to it.durationMicro }

    @Test
    fun `a load, page finished and posted vitals give one stored trace with its vitals under the UI trace`() {
        val handler = startUiTrace()
        // The load URL carries a query string, but the stored URL checked at 471 has none.
        handler.onLoadUrl(1, webView, "https://a.example/page?token=secret", at(0))
        handler.onPageStarted(1, webView, "https://a.example/page", null, at(100))
        handler.onPageFinished(1, webView, "https://a.example/page", at(500))
        // The vitals bridge is looked up under the name "BelmetorVitals" on the shadow web view.
        val bridge = shadowOf(webView).getJavascriptInterface("BelmetorVitals") as WebVitalsBridge
        // LCP is posted in milliseconds and stored as lcp_mus, so 1200.0 becomes 1_200_000. CLS is
        // stored unchanged.
        bridge.onLCP(1200.0)
        bridge.onCls(0.25)
        // Writes the trace still open, with its vitals.
        handler.flush()

        val trace = cache.getTraces(UI_TRACE)!!.single()
        // Duration runs from at(0) to at(500): 500 ms, or 500_000 µs.
        assertEquals("https://a.example/page" to 500_000L, trace.url to trace.durationMicro)
        assertTrue(trace.isFullScreen)
        val vitals = JSONObject(trace.vitalsJson!!)
        assertEquals(1_200_000L, vitals.getLong("lcp_mus"))
        assertEquals(0.25, vitals.getDouble("cls"), 0.0)
    }

    @Test
    fun `an idle gap closes the trace at its last event, and a second load opens a new trace`() {
        val handler = startUiTrace()
        // The 4.9 s gap between page started and page finished closes the trace at the page start.
        // It is stored without a flush, with a duration of 100 ms = 100_000 µs.
        handler.onLoadUrl(1, webView, "https://a.example", at(0))
        handler.onPageStarted(1, webView, "https://a.example", null, at(100))
        handler.onPageFinished(1, webView, "https://a.example", at(5_000))
        assertEquals(listOf("https://a.example" to 100_000L), stored())

        // Loading c on the same web view closes b, so two traces are stored before the flush.
        handler.onLoadUrl(2, webView, "https://b.example", at(6_000))
        handler.onPageFinished(2, webView, "https://b.example", at(6_300))
        handler.onLoadUrl(2, webView, "https://c.example", at(6_400))
        assertEquals(2, stored().size)
        handler.flush()
        // b runs from 6_000 to 6_300, giving 300_000 µs. c has only its load event, so its
        // duration is 0.
        assertEquals(listOf("https://b.example" to 300_000L, "https://c.example" to 0L), stored().drop(1))
    }

    @Test
    fun `with the switch or the backend flag off no handler is registered and the running ones are removed`() {
        // Turning the SDK switch off and then disabling the manager removes the running handler.
        // Turning the switch back on alone does not register a new one.
        startUiTrace()
        settings.setApmSdkEnabled(false)
        manager.setEnabled(false)
        settings.setApmSdkEnabled(true)
        assertTrue(registry.items.isEmpty())
        manager.addListener(object : WebViewTraceHandler { override fun flush() = Unit })
        assertTrue(registry.items.isEmpty())

        // The manager is enabled again, but the configuration now disables web views, so nothing
        // is registered.
        manager.setEnabled(true)
        WebViewTraceConfigParser(config).parseConfiguration(JSONObject("""{"ui":{"webviews":{"enabled":false}}}"""))
        manager.addListener(object : WebViewTraceHandler { override fun flush() = Unit })
        assertTrue(registry.items.isEmpty())
    }

    private companion object {
        /**
         * Id of the UI trace row seeded in setUp and used for every handler and lookup.
         */
        const val UI_TRACE = 7L
    }
}
