/*
 * Drives the lifecycle monitor directly, without the host, to check how launches are classified
 * and which stages they carry, then checks that endAppLaunch writes its mark into the stored
 * launch. setUp points the service locator at the application, opens the database, and turns on
 * APM and all three launch types at both feature and SDK level, so each test switches off only
 * what it checks. The recorder listener keeps one triple per launch: its type, the stages with a
 * measured duration, and the end value.
 */
package ai.belmetor.apm.lifecycle

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.model.AppLaunchStage
import ai.belmetor.apm.model.AppLaunchStage.ACTIVITY_CREATION
import ai.belmetor.apm.model.AppLaunchStage.ACTIVITY_START
import ai.belmetor.apm.model.AppLaunchStage.APP_CREATION
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy so the locator is read only after setUp has given it the context.
     */
    private val settings by lazy { ApmServiceLocator.getCoreConfiguration() }
    private val launches = mutableListOf<Triple<String, Set<AppLaunchStage>, Long>>()
    private val recorder = object : LifecycleListener {
        override fun onAppLaunch(screenName: String, appLaunchType: String, repository: AppLaunchDataRepository, endAppLaunchMicro: Long) {
            // Stages that are null or have a negative duration count as not reached and are left
            // out.
            val stages = repository.getAppLaunchStages().filterValues { it != null && it.stageDurationMicro >= 0 }
            launches += Triple(appLaunchType, stages.keys, endAppLaunchMicro)
        }
    }

    @Before
    fun setUp() {
        ApmServiceLocator.setContext(app)
        DatabaseManager.init(app)
        listOf(settings::setApmFeatureAvailable, settings::setApmSdkEnabled, settings::setColdAppLaunchFeatureEnabled,
            settings::setHotAppLaunchFeatureEnabled, settings::setWarmAppLaunchFeatureEnabled, settings::setColdAppLaunchSdkEnabled,
            settings::setHotAppLaunchSdkEnabled, settings::setWarmAppLaunchSdkEnabled).forEach { it(true) }
    }

    /** Cold (or warm), then hot (restarted from the background), then warm (created again), ending in the background. */
    private fun launchColdHotWarm() {
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        first.pause().stop().restart().resume()
        first.pause().stop().destroy()
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
    }

    @Test
    fun `cold, hot and warm launches are told apart with their stages, a switched-off type gives none`() {
        AppLifecycleMonitorImpl({ app }, false, recorder)
        // Hot launches are off at the SDK switch, so the restart in the first sequence must report
        // nothing.
        settings.setHotAppLaunchSdkEnabled(false)
        launchColdHotWarm()
        assertEquals(listOf("cold" to setOf(APP_CREATION, ACTIVITY_CREATION, ACTIVITY_START), "warm" to setOf(ACTIVITY_CREATION, ACTIVITY_START)),
            launches.map { it.first to it.second })
        launches.clear()
        // In the second run the application already exists, so the first activity now counts as
        // warm, followed by hot and warm.
        settings.setHotAppLaunchSdkEnabled(true)
        launchColdHotWarm()
        assertEquals(listOf("warm", "hot", "warm"), launches.map { it.first })
        // A hot launch only restarts the activity, so only ACTIVITY_START is measured.
        assertEquals(setOf(ACTIVITY_START), launches[1].second)
    }

    @Test
    fun `endAppLaunch adds its end mark to the stored launch`() {
        val sessions = ApmServiceLocator.getSessionHandler()
        sessions.startSession("core-launch")
        val monitor = AppLifecycleMonitorImpl({ app }, false, LifecycleListenerImpl())
        monitor.endAppLaunch()
        Robolectric.buildActivity(Activity::class.java).setup()
        monitor.endAppLaunch()
        monitor.endAppLaunch()
        // Queues a runnable on the launch executor and waits for it, so launch work queued earlier
        // has run, provided the executor runs work in the order queued.
        ApmServiceLocator.getNamedExecutor("app_launch_thread_executor").let { executor ->
            val done = java.util.concurrent.CountDownLatch(1)
            executor.execute { done.countDown() }
            done.await()
        }
        // Three endAppLaunch calls, one of them before any launch, still leave one stored launch.
        val stored = ApmServiceLocator.getAppLaunchHandler().getAppLaunches(sessions.currentSessionId).single()
        assertEquals("cold", stored.name)
        val tags = stored.attributes
        assertTrue(listOf("ap_on_c_mus", "ac_on_c_mus", "ac_on_st_mus").all { it in tags })
        val endMark = (tags["eal_mus"] as String).toLong()
        // The mark must be at least the sum of the three stage values; stages of 300, 500 and 200
        // need a mark of 1000 or more.
        assertTrue(endMark > 0 && endMark >= listOf("ap_on_c_mus", "ac_on_c_mus", "ac_on_st_mus").sumOf { (tags[it] as String).toLong() })
    }
}
