/*
 * Checks Compose spans on Robolectric in three steps. The first test sends phase events through
 * the shared ComposeEventDispatcher into a real repository, whose handler fake pushes each saved
 * entity onto a queue. The second test saves spans with the realtime handler over a real database
 * and maps a session to its "cps" JSON. The third test drives the manager's switch with a backend
 * setting parsed from JSON. Results are polled from blocking queues with timeouts instead of being
 * read at once.
 */
package ai.belmetor.apm.compose

import ai.belmetor.apm.cache.handler.session.SessionCacheHandler
import ai.belmetor.apm.cache.model.LayoutBounds
import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.apm.compose.compose_spans.ComposeEventRepositoryListener
import ai.belmetor.apm.compose.compose_spans.ComposeSpanSessionEntryMapper
import ai.belmetor.apm.compose.compose_spans.ComposeSpansManagerImpl
import ai.belmetor.apm.compose.compose_spans.ComposeSpansRepositoryImpl
import ai.belmetor.apm.compose.compose_spans.ComposeSpansSessionCacheUpdater
import ai.belmetor.apm.compose.compose_spans.ComposeSpansSessionJsonMapper
import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpanConfig
import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpansApmConfigurationAdapter
import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpansConfigurationsImpl
import ai.belmetor.apm.compose.compose_spans.handler.ComposeSpanHandler
import ai.belmetor.apm.compose.compose_spans.handler.ComposeSpansRealtimeHandler
import ai.belmetor.apm.compose.compose_spans.handler.DatabaseComposeSpansHandler
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanCursorParser
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanEntity
import ai.belmetor.apm.compose.compose_spans.model.transform.ComposeSessionSpanMapper
import ai.belmetor.apm.compose.compose_spans.model.transform.ComposeSpanCacheMapper
import ai.belmetor.apm.compose.compose_spans.model.transform.ComposeSpanEntityMapper
import ai.belmetor.apm.compose.compose_spans.model.transform.ComposeSpanLimitingMapper
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.configuration.SharedPreferencesPropertyFactory
import ai.belmetor.apm.handler.session.SessionHandler
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.library.factory.Factory
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.model.common.Session
import ai.belmetor.library.util.LimitConstraintApplier
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ComposeSpansTest {
    private val logger = InternalApmLogger(fake())
    /**
     * Nested spans are on and at most 2 spans are kept. Any other call returns null.
     */
    private val config = fake<ComposeSpanConfig> { name, _ ->
        when (name) {
            "isNestedSpansEnabled" -> true
            "getMaxSpans" -> 2
            else -> null
        }
    }

    @Test
    fun `the phase events of one composable become one span, through the dispatcher`() {
        val saved = LinkedBlockingQueue<ComposeSpanEntity>()
        val handler = fake<ComposeSpanHandler> { name, args -> if (name == "saveSpan") saved.add(args[0] as ComposeSpanEntity) else null }
        val session = fake<Session> { _, _ -> "1" }
        val sessions = fake<SessionHandler> { name, _ -> if (name == "getCurrentSession") session else null }
        // The limiting mapper's 10 is why "Details screen" is saved as "Details sc".
        val repository = ComposeSpansRepositoryImpl(handler, sessions, ComposeSpanCacheMapper(), ComposeSpanLimitingMapper(10, logger), config)
        val listener = ComposeEventRepositoryListener(repository)
        val d = ComposeEventDispatcher
        // The dispatcher is a shared object, so the listener is removed in finally to stop it
        // receiving events from other tests.
        ComposeEventDispatcher.addListener(listener)
        try {
            // The true passed for Home is the value later read as showAsScreen, and Details passes
            // false.
            d.onCompositionStarted(7, "Home", EventTimeMetricCapture(), true)
            d.onCompositionStarted(8, "Details screen", EventTimeMetricCapture(), false)
            d.onCompositionEnded(7, "Home", EventTimeMetricCapture())
            d.onMeasuringAndLayoutStarted(7, "Home", EventTimeMetricCapture())
            d.onMeasuringAndLayoutEnded(7, "Home", EventTimeMetricCapture())
            d.onRenderingStarted(7, "Home", EventTimeMetricCapture())
            d.onRenderingEnded(7, "Home", EventTimeMetricCapture())
            d.onCompositionEnded(8, "Details screen", EventTimeMetricCapture())
            d.onDispose(8, "Details screen", EventTimeMetricCapture())
            // A blank name goes through the full cycle but is expected to save nothing.
            d.onCompositionStarted(9, " ", EventTimeMetricCapture(), false)
            d.onCompositionEnded(9, " ", EventTimeMetricCapture())
            d.onDispose(9, " ", EventTimeMetricCapture())
            // Waits up to 5 seconds for the save.
            val home = saved.poll(5, TimeUnit.SECONDS)!!
            assertEquals("Home", home.composableName)
            assertTrue(home.showAsScreen)
            val stages = org.json.JSONArray(home.spans)
            // The span JSON lists the three phases by their "n" names, in the order they ran.
            assertEquals(listOf("composition", "measuringAndLayout", "rendering"), (0 until stages.length()).map { stages.getJSONObject(it).getString("n") })
            // Disposed after its composition only; the name is cut to the limit of 10.
            val details = saved.poll(5, TimeUnit.SECONDS)!!
            assertEquals("Details sc", details.composableName)
            assertFalse(details.showAsScreen)
            assertEquals(1, org.json.JSONArray(details.spans).length())
            // A blank name starts no span.
            assertNull(saved.poll(300, TimeUnit.MILLISECONDS))
        } finally {
            ComposeEventDispatcher.removeListener(listener)
        }
    }

    @Test
    fun `a session keeps its newest spans up to the limit, counts the dropped ones and writes cps`() {
        DatabaseManager.init(RuntimeEnvironment.getApplication())
        // counters::record is the session cache handler's fake, so a call count can later be read
        // back by the call's name.
        val counters = Counters()
        val database = DatabaseComposeSpansHandler(DatabaseManager.getInstance(), ComposeSpanEntityMapper(), ComposeSpanCursorParser(), logger)
        val handler = ComposeSpansRealtimeHandler(database, fake<SessionCacheHandler>(counters::record), config, logger)
        (1..3).forEach { handler.saveSpan(ComposeSpanEntity("s$it", "[{\"n\":\"composition\"}]", false, 0, 0), "1") }
        // A span with no session adds nothing to the totals, which stay at 3 saved and 1 dropped.
        handler.saveSpan(ComposeSpanEntity("no session", "[]", false, 0, 0), null)

        assertEquals(listOf("s2", "s3"), handler.getSpans("1").map { it.composableName })
        assertEquals(3, counters["addToComposeSpansTotalCount"])
        assertEquals(1, counters["addToComposeSpansDroppedCount"])

        val model = SessionCacheModel("1", "core", 0, 0, false)
        // The layout bounds set here are what the mapper turns into dcsl and dcrl, both expected
        // to be 1.
        model.layoutBounds = LayoutBounds().apply { setInnerEnd(4); outerEnd = 1 }
        // The updater puts the session's stored spans into the model, and the JSON mapper then
        // writes them under "cps".
        ComposeSpansSessionCacheUpdater(handler).updateSession("1", model)
        val json = JSONObject()
        ComposeSpansSessionJsonMapper(ComposeSessionSpanMapper(ComposeSpanSessionEntryMapper())).map(model, json)
        val cps = json.getJSONObject("cps")
        assertEquals(1, cps.getInt("dcsl"))
        assertEquals(1, cps.getInt("dcrl"))
        assertEquals("s2", cps.getJSONArray("cl").getJSONObject(0).getString("n"))
    }

    @Test
    fun `the switch attaches the listener only while the backend feature is on, and off clears the spans`() {
        val prefs = SharedPreferencesPropertyFactory(RuntimeEnvironment.getApplication().getSharedPreferences("compose-test", 0))
        // Every method whose name starts with "is" returns true, and every other one returns null.
        val settings = fake<ApmSettings> { name, _ -> if (name.startsWith("is")) true else null }
        val configurations = ComposeSpansConfigurationsImpl(settings, LimitConstraintApplier(), prefs, prefs)
        val events = LinkedBlockingQueue<String>()
        var cleared = 0
        val handler = fake<ComposeSpanHandler> { name, _ -> if (name == "clearAll") cleared++ else null }
        // Each listener call is recorded as its name followed by its second argument, the
        // composable name.
        val listener = fake<ComposeEventListener> { name, args -> events.add("$name ${args[1]}") }
        val manager = ComposeSpansManagerImpl(settings, { it.run() }, Factory { listener }, configurations, handler)
        val adapter = ComposeSpansApmConfigurationAdapter(configurations)

        // Switching on before the backend enables the feature attaches nothing, so "feature off"
        // is never delivered and the first event received is "on".
        manager.setEnabled(true)
        ComposeEventDispatcher.onDispose(1, "feature off", EventTimeMetricCapture())
        adapter.parseConfiguration(JSONObject("{\"compose_spans\": {\"enabled\": true}}"))
        manager.setEnabled(true)
        ComposeEventDispatcher.onDispose(1, "on", EventTimeMetricCapture())
        assertEquals("onDispose on", events.poll(5, TimeUnit.SECONDS))
        // Switching off detaches the listener and clears the handler exactly once, so "off" never
        // arrives within 300 ms.
        manager.setEnabled(false)
        ComposeEventDispatcher.onDispose(1, "off", EventTimeMetricCapture())
        assertNull(events.poll(300, TimeUnit.MILLISECONDS))
        assertEquals(1, cleared)
    }
}
