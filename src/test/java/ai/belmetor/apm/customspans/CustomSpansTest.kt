/*
 * Drives CustomSpanManagerImpl against a real Robolectric database. The settings, the session
 * handler and the session-metadata handler are proxies built with fake. Those proxies read
 * apmEnabled, currentSession and config on each call, so a test changes their behavior by
 * assigning the fields between calls. After each save the tests poll with await until rows or
 * counts appear before asserting. Counters sums the addTo calls the manager makes, which lets the
 * tests check total and dropped counts.
 */
package ai.belmetor.apm.customspans

import ai.belmetor.apm.cache.handler.session.SessionCacheHandler
import ai.belmetor.apm.cache.model.LayoutBounds
import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.apm.compose.Counters
import ai.belmetor.apm.compose.fake
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.customspans.configuration.CustomSpanConfigProvider
import ai.belmetor.apm.customspans.handler.DatabaseSpanHandler
import ai.belmetor.apm.customspans.manager.CustomSpanManagerImpl
import ai.belmetor.apm.customspans.mapper.CustomSpanCacheMapper
import ai.belmetor.apm.customspans.mapper.CustomSpanCursorParser
import ai.belmetor.apm.customspans.mapper.SpanMapper
import ai.belmetor.apm.customspans.session.CustomSpansSessionCacheUpdater
import ai.belmetor.apm.customspans.session.CustomSpansSessionFiller
import ai.belmetor.apm.customspans.validation.CustomSpanNameValidator
import ai.belmetor.apm.handler.session.SessionHandler
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.library.AppLaunchIDProvider
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.model.common.Session
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomSpansTest {
    /**
     * Read by the settings fake on each call. The first test flips it to make one span be refused.
     */
    private var apmEnabled = true
    /**
     * Null means no current session. The second test relies on this to save spans without one.
     */
    private var currentSession: Session? = null
    private val counters = Counters()
    /**
     * Limits small enough to reach in a test. Names are cut to 10 characters, the limit test keeps
     * 2 spans per session, and it keeps 3 in the whole table.
     */
    private val config = object : CustomSpanConfigProvider {
        override var featureEnabled = true
        override var nameLengthLimit = 10
        override fun setRequestLimit(limit: Int) = Unit
        override fun getRequestLimit() = 2
        override fun setStoreLimit(limit: Int) = Unit
        override fun getStoreLimit() = 3
        override fun reset() = Unit
    }
    /**
     * With no answer given, every query the logger makes on this fake returns false, 0 or null.
     */
    private val logger = InternalApmLogger(fake())
    private lateinit var cache: DatabaseSpanHandler
    private lateinit var manager: CustomSpanManagerImpl

    @Before
    fun setUp() {
        // The database comes from a shared instance, so rows left by another test are deleted
        // before each test.
        DatabaseManager.init(RuntimeEnvironment.getApplication())
        cache = DatabaseSpanHandler(DatabaseManager.getInstance(), logger, CustomSpanCacheMapper(), CustomSpanCursorParser(), AppLaunchIDProvider)
        cache.deleteAll()
        // Only isApmEnabled and getCurrentSession are answered. Every other call on these fakes
        // gets its return type's zero value.
        val settings = fake<ApmSettings> { name, _ -> if (name == "isApmEnabled") apmEnabled else null }
        val sessions = fake<SessionHandler> { name, _ -> if (name == "getCurrentSession") currentSession else null }
        // Session-metadata calls go to counters.record, which sums the second argument of each
        // addTo call under the method name.
        manager = CustomSpanManagerImpl(
            config, settings, sessions, cache, fake<SessionCacheHandler>(counters::record), CustomSpanNameValidator(logger, config), logger,
        )
    }

    /**
     * Every call on this fake returns id, so any id accessor the manager or cache calls yields it.
     */
    private fun session(id: String) = fake<Session> { _, _ -> id }

    /**
     * Counts every row in the span table regardless of session, which includes spans stored with
     * no session.
     */
    private fun rows() = DatabaseManager.getInstance().openDatabase().query("apm_custom_spans", null, null, null, null, null, null).use { it.count }

    /**
     * Polls every 20 ms for up to five seconds and fails the test once time runs out.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun names(sessionId: String) = cache.retrieveSpans(sessionId).map { it.name }

    @Test
    fun `empty or too long names, negative durations, feature or APM off`() {
        // A blank name is rejected. A long name is trimmed and cut to nameLengthLimit, so "
        // 0123456789abc " keeps its first 10 characters.
        assertNull(manager.validateSpanName("  "))
        assertEquals("0123456789", manager.validateSpanName(" 0123456789abc "))
        currentSession = session("1")
        // Four spans are offered: duration -1, feature off, APM off and one valid. Only the last
        // may be stored.
        manager.createCustomSpan("negative", 10, -1)
        config.featureEnabled = false
        manager.createCustomSpan("feature off", 0, 5)
        config.featureEnabled = true
        apmEnabled = false
        manager.createCustomSpan("apm off", 0, 5)
        apmEnabled = true
        manager.createCustomSpan("kept", 0, 5)
        await { names("1") == listOf("kept") }
        // The extra sleep gives any refused span that was still written time to land. The count of
        // 1 then covers those spans too.
        Thread.sleep(100)
        assertEquals(1, rows())
    }

    @Test
    fun `spans saved without a session move into the next session and reach its json`() {
        // With currentSession null, both saves are stored without a session. Both copies of the
        // same name are kept.
        manager.saveCustomSpan("early", 7, 5)
        manager.saveCustomSpan("early", 7, 5)
        await { rows() == 2 }
        // Starting session 5 is expected to move both rows under it and add 2 to the total count.
        manager.onNewSessionStarted(session("5"), null)
        assertEquals(listOf("early", "early"), names("5"))
        assertEquals(2, counters["addToCustomSpansTotalCount"])

        val model = SessionCacheModel("5", "core", 0, 0, false)
        model.layoutBounds = LayoutBounds().apply { contentWidth = 1 }
        val json = JSONObject()
        // The filler writes the session's spans into json under css and csl. Keys n and st carry
        // the name and the 7 given as the second argument.
        CustomSpansSessionFiller(SpanMapper(), CustomSpansSessionCacheUpdater(cache)).map(model, json)
        val span = json.getJSONObject("css").getJSONArray("csl").getJSONObject(0)
        assertEquals("early", span.getString("n"))
        assertEquals(7, span.getLong("st"))
    }

    @Test
    fun `per-session and store limits keep the newest spans and count the dropped ones`() {
        currentSession = session("1")
        (0..2).forEach { i ->
            manager.saveCustomSpan("a$i", 0, 1)
            // Waiting on each count keeps the saves in order. Under the per-session limit of 2,
            // only a1 and a2 remain.
            await { counters["addToCustomSpansTotalCount"] == i + 1 }
        }
        await { names("1") == listOf("a1", "a2") }
        // Session 2's first span brings the table to 3, its limit. The second span makes 4, so a1
        // of session 1 is removed while session 2 keeps both spans.
        currentSession = session("2")
        manager.saveCustomSpan("b0", 0, 1)
        await { counters["addToCustomSpansTotalCount"] == 4 }
        manager.saveCustomSpan("b1", 0, 1)
        await { names("1") == listOf("a2") && names("2") == listOf("b0", "b1") }
        // Two spans were removed in this test, a0 and a1, yet the dropped counter is expected at
        // 1.
        assertEquals(1, counters["addToCustomSpansDroppedCount"])
    }
}
