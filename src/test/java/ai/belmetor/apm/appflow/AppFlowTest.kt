/*
 * Checks app flows end to end on Robolectric with a real database. setUp wires the event handler,
 * the flow handler, the use cases and the manager by hand, using a direct executor so every call
 * has finished before the assertions run. The start, end and attribute helpers send TimedValue
 * payloads through the manager. Each test then reads the stored flows of a session back from the
 * event handler and checks the logged warnings through ShadowLog. One test builds everything
 * through the service locator and the public facade instead.
 */
package ai.belmetor.apm.appflow

import ai.belmetor.apm.appStateDispacher.AppStateChangeEvent
import ai.belmetor.apm.appflow.configuration.AppFlowConfiguration
import ai.belmetor.apm.appflow.handler.DefaultAppFlowHandler
import ai.belmetor.apm.appflow.handler.DefaultEventHandler
import ai.belmetor.apm.appflow.map.FlowAttributeMapper
import ai.belmetor.apm.appflow.map.FlowEntityMapper
import ai.belmetor.apm.appflow.map.FlowSessionMapper
import ai.belmetor.apm.appflow.model.FlowModel
import ai.belmetor.apm.appStateDispacher.AppStateDispatcher
import ai.belmetor.apm.appflow.manager.AppFlowManager
import ai.belmetor.apm.appflow.usecases.BackgroundUseCase
import ai.belmetor.apm.appflow.usecases.DefaultUseCase
import ai.belmetor.apm.appflow.usecases.EndFlowUseCase
import ai.belmetor.apm.appflow.usecases.ForegroundUseCase
import ai.belmetor.apm.appflow.usecases.GateUseCase
import ai.belmetor.apm.appflow.usecases.SessionUseCase
import ai.belmetor.apm.appflow.usecases.SetAttributeUseCase
import ai.belmetor.apm.appflow.usecases.StartFlowUseCase
import ai.belmetor.apm.appflow.validate.AttributeSanitizer
import ai.belmetor.apm.appflow.validate.AttributeValidator
import ai.belmetor.apm.appflow.validate.CompositeValidator
import ai.belmetor.apm.appflow.validate.FlowValidator
import ai.belmetor.apm.appflow.validate.LoggerValidator
import ai.belmetor.apm.appflow.validate.LoggingSanitizer
import ai.belmetor.apm.appflow.di.AppFlowServiceProvider
import ai.belmetor.apm.cache.handler.session.SessionMetaDataCacheHandler
import ai.belmetor.apm.compose.fake
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.handler.session.SessionHandler
import ai.belmetor.apm.handler.session.SessionObserver
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.LogLevel
import ai.belmetor.apm.model.TimedValue
import ai.belmetor.apm.v3_session_data_readiness.SessionDataReadinessHandler
import ai.belmetor.library.core.eventbus.AppStateEvent.BackgroundAppStateEvent
import ai.belmetor.library.core.eventbus.AppStateEvent.ForegroundAppStateEvent
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.model.common.Session
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    /**
     * The fields are vars so a test can lower a limit or the idle threshold partway through.
     * enabled follows featureEnabled.
     */
    private val config = object : AppFlowConfiguration {
        override var featureEnabled = true
        override var attributesEnabled = true
        override var requestLimit = 200
        override var storeLimit = 1000
        override var attributesStoreLimit = 5
        // A 5 ms background stay stays under this 60000 ms threshold. The idle test sets it to 0
        // so that any stay goes over it.
        override var idlingTimeThresholdMs = 60000
        override val enabled get() = featureEnabled
        override fun reset() = Unit
    }
    /**
     * The sessions fake reads this on every call, so reassigning it switches the current session
     * for all later calls.
     */
    private var sessionId = "1"
    /**
     * Each call to the metadata cache handler is recorded as its name followed by its argument
     * list, for example "updateFlowsCount[1, 3]".
     */
    private val metaData = mutableListOf<String>()
    /**
     * Runs each task at once on the calling thread.
     */
    private val direct = Executor { it.run() }
    private lateinit var events: DefaultEventHandler
    private lateinit var handler: DefaultAppFlowHandler
    private lateinit var manager: AppFlowManager

    @Before
    fun setUp() {
        DatabaseManager.init(RuntimeEnvironment.getApplication())
        // The logger is built from these settings, which return true for isApmEnabled and VERBOSE
        // for getLogLevel, so the warnings that logged() looks for reach the log.
        val settings = fake<ApmSettings> { name, _ ->
            mapOf("isApmEnabled" to true, "getLogLevel" to LogLevel.VERBOSE)[name]
        }
        val logger = InternalApmLogger(settings)
        // The core session id is "core-" followed by sessionId, so session "1" belongs to core
        // session "core-1".
        val sessions = fake<SessionHandler> { name, _ ->
            when (name) {
                "getCurrentSessionId" -> sessionId
                "getCurrentCoreSession" -> Session { "core-$sessionId" }
                else -> null
            }
        }
        val metaDataHandler = fake<SessionMetaDataCacheHandler> { name, args ->
            metaData += "$name${args.toList()}"
            null
        }
        events = DefaultEventHandler(DatabaseManager.getInstance(), logger, FlowEntityMapper(), FlowAttributeMapper(), FlowSessionMapper())
        handler = DefaultAppFlowHandler(events, metaDataHandler, sessions, config, logger) { "launch-1" }
        val gate = GateUseCase({ null }, handler)
        val names = LoggingSanitizer(logger)
        val start = StartFlowUseCase(handler, logger, FlowValidator("startFlow", settings, config, logger), LoggerValidator(logger), names, { null }, gate)
        val end = EndFlowUseCase(handler, logger, FlowValidator("endFlow", settings, config, logger), LoggerValidator(logger), names, gate)
        val attribute = SetAttributeUseCase(
            handler, logger, AttributeValidator("setFlowAttribute", settings, config, logger),
            CompositeValidator(LoggerValidator(logger), logger), AttributeSanitizer(names), config, gate,
        )
        manager = AppFlowManager(
            { null }, { null }, { null }, { events }, { null }, config, fake<SessionObserver>(), { handler },
            AppStateDispatcher(direct), { DefaultUseCase(handler) }, fake<SessionDataReadinessHandler>(), { direct },
            { start }, { attribute }, { end },
        )
    }

    private fun start(name: String) = manager.add(TimedValue(name))

    private fun end(name: String) = manager.remove(TimedValue(name))

    private fun attribute(flow: String, key: String?, value: String?) = manager.update(TimedValue(Triple(flow, key, value)))

    /**
     * Lists the stored flows of a session, by default the current one.
     */
    private fun flows(session: String = sessionId) = events.getFlowsForSession(session)

    /**
     * True when any captured log message contains the text.
     */
    private fun logged(text: String) = ShadowLog.getLogs().any { text in it.msg }

    @Test
    fun throughTheFacadeAFlowIsStoredWithItsAttributeAndARunningOneJoinsTheNextSession() {
        val app = RuntimeEnvironment.getApplication()
        // Marking the APM feature as available and parsing the traces config switches flows on for
        // the objects the locator builds.
        ApmServiceLocator.setContext(app)
        ApmServiceLocator.getCoreConfiguration().setApmFeatureAvailable(true)
        AppFlowServiceProvider.configurationParser!!.parseConfiguration(JSONObject("""{"traces":{"enabled":true}}"""))
        val sessions = ApmServiceLocator.getSessionHandler()
        sessions.startSession("core-1")
        val facade = ApmServiceLocator.getBelmetorLogger()
        // Checkout is started, given an attribute and ended, while Running is left open.
        facade.addAppFlowEvent(TimedValue("Checkout"))
        facade.updateAppFlowEvent(TimedValue(Triple("Checkout", "step", "pay")))
        facade.removeAppFlowEvent(TimedValue("Checkout"))
        facade.addAppFlowEvent(TimedValue("Running"))
        val executor = AppFlowServiceProvider.getExecutor()
        // Waiting on an empty task lets the facade's earlier queued work run before the store is
        // read.
        executor.submit {}.get()
        val store = AppFlowServiceProvider.getEventHandler()!!
        val flow = store.getFlowsForSession(sessions.currentSessionId!!).first()
        // The flow that ended normally keeps its attribute and has a null value.
        assertEquals(listOf("Checkout", mapOf("step" to "pay"), null), listOf(flow.name, flow.attributes, flow.value))
        assertTrue(flow.endTimeInMicroSecond!! >= flow.timeStampInMicroSecond)

        // Starting a second core session should carry the running flow over to the new session.
        sessions.startSession("core-2")
        executor.submit {}.get()
        assertEquals(listOf("Running"), store.getFlowsForSession(sessions.currentSessionId!!).map { it.name })
        // Only the new core session reports its data as ready.
        assertEquals(mapOf("core-1" to false, "core-2" to true), ApmServiceLocator.getSessionDataReadiness().isDataReady(listOf("core-1", "core-2")))
    }

    @Test
    fun aKnownKeyIsReplacedANullValueRemovesItAndARestartAbandonsTheRunningFlow() {
        start("Checkout")
        attribute("Checkout", "step", "pay")
        // The second value for "step" replaces "pay", and the null value for "coupon" removes that
        // key.
        attribute("Checkout", "step", "card")
        attribute("Checkout", "coupon", "x")
        attribute("Checkout", "coupon", null)
        assertEquals(mapOf("step" to "card"), flows().single().attributes)

        start("Pay")
        // Starting Pay again logs a warning and ends the first Pay as abandoned, while the second
        // keeps running with a null value.
        start("Pay")
        assertTrue(logged("A flow with name Pay already started"))
        assertEquals(listOf(FlowModel.END_ABANDONED, null), flows().filter { it.name == "Pay" }.map { it.value })
    }

    @Test
    fun namesKeysValuesAndAttributeCountAreCheckedAsTheMessagesSay() {
        // An empty name stores nothing. A 200-character name is stored cut to 150 characters, with
        // a warning.
        start("")
        assertTrue(flows().isEmpty() && logged("flow name can't be empty or null"))
        start("n".repeat(200))
        assertEquals(150, flows().single().name.length)
        assertTrue(logged("Please limit trace names to 150 characters"))

        // With the limit at 2, "a" and "b" are kept and "c" is refused. The empty key, the
        // 31-character key, the empty value and the 61-character value are each refused before
        // that.
        config.attributesStoreLimit = 2
        start("Flow")
        attribute("Flow", "", "v")
        attribute("Flow", "k".repeat(31), "v")
        attribute("Flow", "empty", "")
        attribute("Flow", "long", "v".repeat(61))
        attribute("Flow", "a", "1")
        attribute("Flow", "b", "2")
        attribute("Flow", "c", "3")
        attribute("Missing", "a", "1")
        assertEquals(mapOf("a" to "1", "b" to "2"), flows().single { it.name == "Flow" }.attributes)
        listOf(
            "Flow attribute key can't be null or empty string",
            "Please limit attribute key names to 30 characters",
            "Flow attribute value can't be empty string",
            "Please limit attribute value names to 60 characters",
            "you can add up to 2 attributes",
            "Can’t set flow attribute, No flow existing with name Missing",
        ).forEach { assertTrue(it, logged(it)) }

        // Ending an unknown name only logs, and Flow stays counted.
        end("Unknown")
        assertTrue(logged("Can’t end flow, No flow existing with name Unknown"))
        assertEquals(1, handler.getFlowCountByName("Flow"))
    }

    @Test
    fun aLongBackgroundStayEndsTheRunningFlowsAsIdle() {
        val listener = AppFlowStateListener({ ForegroundUseCase(handler, config) }, { BackgroundUseCase(handler, config) }, direct)
        // Flips the app state one way and back with a 5 ms gap, standing for a short stay in the
        // background.
        fun stay() {
            listener.onAppStateChanged(AppStateChangeEvent(BackgroundAppStateEvent, ForegroundAppStateEvent))
            Thread.sleep(5)
            listener.onAppStateChanged(AppStateChangeEvent(ForegroundAppStateEvent, BackgroundAppStateEvent))
        }
        start("Upload")
        stay()
        // The stay is far below the 60000 ms threshold, so Upload keeps running.
        assertEquals(1, handler.getFlowCountByName("Upload"))

        // With a threshold of 0, the same stay ends Upload as idle with the background state, and
        // it is no longer counted.
        config.idlingTimeThresholdMs = 0
        stay()
        val flow = flows().single()
        assertEquals(FlowModel.END_IDLE, flow.value)
        assertEquals(FlowModel.STATE_BACKGROUND, flow.state)
        assertEquals(0, handler.getFlowCountByName("Upload"))
    }

    @Test
    fun aNewSessionPicksUpTheRunningFlowsWithinTheLimits() {
        listOf("A", "B", "C").forEach { start(it) }
        end("A")
        // The limits are lowered after A has ended and B and C are still running, then session "2"
        // becomes current.
        config.requestLimit = 1
        config.storeLimit = 2
        sessionId = "2"
        val useCase = SessionUseCase(handler, config, null, fake<SessionDataReadinessHandler>())
        // The new session is "2" and the previous one is "1".
        AppFlowNewSessionListener({ direct }, { useCase }).onNewSessionStarted(Session { "2" }, Session { "1" })

        assertEquals(listOf("B", "C"), flows("2").map { it.name })
        assertEquals(listOf("C"), flows("1").map { it.name })
        // The metadata handler is called with 1 and 3 for the flow count and with 1 and 2 for the
        // dropped count, and the flows table keeps 2 rows.
        assertEquals(listOf("updateFlowsCount[1, 3]", "updateDroppedFlowsCount[1, 2]"), metaData)
        assertEquals(2, DatabaseManager.getInstance().openDatabase().query("apm_app_flows", null, null, null, null, null, null).use { it.count })
    }
}
