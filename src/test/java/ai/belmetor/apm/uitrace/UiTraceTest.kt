/*
 * Covers UI traces from three entry points: the native activity lifecycle, cross-platform
 * reportUiTrace and the custom UI trace handler. Each case reads the stored traces back by session
 * id. setUp opens the database, enables APM and auto UI traces, starts a session whose id keys
 * every lookup, and builds the repository. startManager then wires the manager with a fresh
 * dispatcher, inline executors and no-op screen rendering. It is called separately so a test can
 * change the platform first.
 */
package ai.belmetor.apm.uitrace

import ai.belmetor.apm.cache.handler.session.SessionCacheHandlerImpl
import ai.belmetor.apm.cache.handler.session.SessionCacheManager
import ai.belmetor.apm.cache.handler.uitrace.UiTraceCacheHandlerImpl
import ai.belmetor.apm.configuration.ApmSettingsImpl
import ai.belmetor.apm.handler.session.SessionHandlerImpl
import ai.belmetor.apm.handler.uitrace.customuitraces.CustomUiTraceHandlerImpl
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.screenrendering.cache.ScreenRenderingCacheListener
import ai.belmetor.apm.screenrendering.models.ScreenRenderingWrapper
import ai.belmetor.apm.screenrendering.models.cp.BelmetorScreenRenderingData
import ai.belmetor.apm.screenrendering.repo.NoOpScreenRenderingRepository
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityCallbacksDispatcher
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityLifecycleAdapter
import ai.belmetor.apm.uitrace.handler.CpUiTraceHandler
import ai.belmetor.apm.uitrace.handler.NativeUiTraceHandler
import ai.belmetor.apm.uitrace.handler.UiTraceEventDispatcher
import ai.belmetor.apm.uitrace.handler.UiTraceSessionHandler
import ai.belmetor.apm.uitrace.manager.UiTraceManagerImpl
import ai.belmetor.apm.uitrace.repo.UiTracesRepositoryImpl
import ai.belmetor.apm.util.device.DeviceInfoProviderImpl
import ai.belmetor.apm.util.powermanagement.PowerManagementHelper
import ai.belmetor.apm.util.powermanagement.PowerSaveModeMonitor
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.internal.utils.stability.handler.exception.ExceptionHandler
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import ai.belmetor.library.util.LimitConstraintApplier
import android.app.Activity
import android.os.HandlerThread
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class UiTraceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = ApmSettingsImpl(LimitConstraintApplier(), null) { app.getSharedPreferences("ui_trace_test", 0) }
    private val logger = InternalApmLogger(settings)
    /**
     * Inline executor, so traces are stored before the assertions read them.
     */
    private val direct = Executor { it.run() }
    private val noRendering = NoOpScreenRenderingRepository()
    /**
     * Same cache the repository writes through its session storage, and the one stored() reads.
     */
    private val cache = UiTraceCacheHandlerImpl({ DatabaseManager.getInstance() }, { null })
    private lateinit var sessionId: String
    private lateinit var repo: UiTracesRepositoryImpl
    private lateinit var manager: UiTraceManagerImpl

    @Before
    fun setUp() {
        DatabaseManager.init(app)
        // The tracking delegate is registered with the application before any activity is built;
        // startManager passes it to the manager and the cross-platform handler.
        BelmetorInternalTrackingDelegate.getInstance().register(app)
        settings.setApmFeatureAvailable(true)
        settings.setAutoUiTracesFeatureEnabled(true)
        val sessions = SessionHandlerImpl(settings, settings, SessionCacheManager(ExceptionHandler(), logger), ExceptionHandler(), logger)
        // Set in setUp and never changed by a test; every lookup in stored() uses this session id.
        sessions.startSession("core-1")
        sessionId = sessions.currentSession!!.id
        val storage = UiTraceSessionHandler(cache, SessionCacheHandlerImpl(), settings, logger)
        val components = UiTraceComponentsFactory(null, ModelPowerManagementCallbackFactory())
        // The event dispatcher gets three providers that return null, and the session handler
        // started above.
        repo = UiTracesRepositoryImpl({ storage }, { components }, logger, UiTraceEventDispatcher({ null }, { null }, { null }, sessions))
    }

    @After
    fun tearDown() = SettingsManager.getInstance().setCurrentPlatform(2)

    private fun startManager() {
        val dispatcher = ActivityCallbacksDispatcher()
        // Discards screen rendering data, so only the traces themselves are stored.
        val noSave = object : ScreenRenderingCacheListener {
            override fun save(wrapper: ScreenRenderingWrapper) = Unit
            override fun save(data: BelmetorScreenRenderingData, startTimeMicro: Long, endTimeMicro: Long) = Unit
        }
        val tracking = BelmetorInternalTrackingDelegate.getInstance()
        manager = UiTraceManagerImpl(
            dispatcher,
            { NativeUiTraceHandler(direct, repo, settings, logger, DeviceInfoProviderImpl(), noRendering) },
            { CpUiTraceHandler(tracking, direct, settings, repo, logger, DeviceInfoProviderImpl(), noRendering, noSave) },
            { ActivityLifecycleAdapter(dispatcher) },
            settings, direct, repo, tracking, null, SettingsManager.getInstance(), logger, { app },
        )
    }

    /**
     * Pairs of (screen name, duration) for the session, as stored.
     */
    private fun stored() = cache.getUiTraces(sessionId).map { it.screenName to it.duration }

    @Test
    fun `an activity shown and left gives one stored UI trace under the session`() {
        startManager()
        // setup() creates, starts and resumes the activity, then it is paused and stopped. The
        // expected screen name "Activity" is the class built here.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        assertEquals(listOf("Activity"), stored().map { it.first })
    }

    @Test
    fun `a cross-platform UI trace start ends the previous one`() {
        // Set before startManager so the manager is built for platform 4.
        SettingsManager.getInstance().setCurrentPlatform(4)
        startManager()
        Robolectric.buildActivity(Activity::class.java).setup()
        // Starting "Cart" at 5_000 ends "Home", which started at 1_000, giving a duration of
        // 4_000. "Cart" is still running, so only one trace is stored.
        manager.reportUiTrace("Home", 1_000, 11)
        manager.reportUiTrace("Cart", 5_000, 22)
        assertEquals(listOf("Home" to 4_000L), stored())
    }

    @Test
    fun `a custom UI trace is refused off the main thread and without a name, and stored when started and ended on it`() {
        // Custom UI traces need their own switch, and this test builds the handler directly
        // without startManager.
        settings.setCustomUiTracesFeatureEnabled(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val handler = CustomUiTraceHandlerImpl(
            PowerManagementHelper(app), PowerSaveModeMonitor(app), DeviceInfoProviderImpl(), settings, logger, noRendering, null,
        ) { repo }
        val main = Looper.getMainLooper()
        // Started with a background thread's looper, so the handler refuses it.
        handler.startTrace("Checkout", activity, HandlerThread("bg").apply { start() }.looper)
        // A blank name is refused even on the main looper; the null current trace below shows that
        // neither attempt started a trace.
        handler.startTrace(" ", activity, main)
        assertNull(handler.getCurrentTrace())
        // Started and ended on the main looper, this trace is stored under the session.
        handler.startTrace("Checkout", activity, main)
        handler.endTrace(activity, main, null)
        assertEquals(listOf("Checkout"), stored().map { it.first })
    }
}
