/*
 * Drives one native screen loading from activity lifecycle callbacks to a stored UI loading. The
 * manager is built by hand, and every executor runs tasks inline. The dispatcher receives
 * pre-create through post-resume at fixed times, and reportScreenLoadingMetric then ends the
 * loading. A UI trace with start time 7 is inserted afterwards, and its single loading is read
 * back and checked against numbers derived from those times.
 */
package ai.belmetor.apm.screenloading

import ai.belmetor.apm.cache.handler.uitrace.UiTraceCacheHandlerImpl
import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel
import ai.belmetor.apm.configuration.ApmSettingsImpl
import ai.belmetor.apm.handler.uitrace.uiloading.ModernUiLoadingHandler
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandlerImpl
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.apm.screenloading.handler.ScreenLoadingHandlerFactory
import ai.belmetor.apm.screenloading.manager.ScreenLoadingManagerImpl
import ai.belmetor.apm.screenloading.repo.ScreenLoadingRepoImpl
import ai.belmetor.apm.screenloading.validator.EndScreenLoadingValidator
import ai.belmetor.apm.screenloading.validator.ScreenLoadingMetricsValidator
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityCallbacksDispatcher
import ai.belmetor.library.factory.Factory
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.util.LimitConstraintApplier
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class ScreenLoadingTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a capture whose microTime is micros and whose timeStampMicro is one second later; for
     * example, at(400) gives 400 and 1_000_400.
     */
    private fun at(micros: Long) = object : EventTimeMetricCapture() {
        override val microTime = micros
        override val timeStampMicro = 1_000_000 + micros
    }

    @Test
    fun `native screen loading ends with reportScreenLoadingMetric`() {
        DatabaseManager.init(app)
        // Settings are backed by the "sl_test" preferences, and all four switches the screen
        // loading path checks are turned on.
        val settings = ApmSettingsImpl(LimitConstraintApplier(), null) { app.getSharedPreferences("sl_test", 0) }.apply {
            setApmFeatureAvailable(true)
            setAutoUiTracesFeatureEnabled(true)
            setScreenLoadingFeatureEnabled(true)
            setEndScreenLoadingFeatureEnabled(true)
        }
        val logger = InternalApmLogger(settings)
        // Runs each task on the calling thread, so the work behind every callback is done before
        // the next line.
        val direct = Executor { it.run() }
        val cache = UiTraceCacheHandlerImpl({ DatabaseManager.getInstance() }, { null })
        val repo = ScreenLoadingRepoImpl(Factory { UiLoadingMetricHandlerImpl(ModernUiLoadingHandler(), logger) }, cache, ScreenLoadingMetricsValidator())
        val dispatcher = ActivityCallbacksDispatcher()
        val manager = ScreenLoadingManagerImpl(
            settings, direct, SettingsManager.getInstance(), { ScreenLoadingHandlerFactory(direct, { null }, settings, logger) }, { null },
            dispatcher, { repo }, cache, logger, { app }, { EndScreenLoadingValidator(settings, logger) },
        )
        // The feature is started before any lifecycle callback is dispatched.
        manager.startFeatureIfEnabled()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Each callback carries 7 as its last argument, the same value set as startTime on the
        // trace at 106. The assertions find the loading under that trace.
        dispatcher.onActivityPreCreated(activity, null, at(0), 7)
        dispatcher.onActivityCreated(activity, null, at(100), 7)
        dispatcher.onActivityStarted(activity, null, at(200), 7)
        dispatcher.onActivityResumed(activity, at(300), 7)
        dispatcher.onActivityPostResumed(activity, at(400), 7)
        @Suppress("UNCHECKED_CAST")
        manager.reportScreenLoadingMetric(Activity::class.java as Class<Any>, at(900))
        dispatcher.onActivityPaused(activity, at(1_000))

        val trace = ScreenLoadingCacheModel().apply { startTime = 7; sessionId = "s" }
        cache.insert(trace)
        // The same model is inserted and then updated before the traces of session "s" are read.
        cache.update(trace)
        // single() fails the test if the session has anything other than one trace with one
        // loading.
        val loading = cache.getUiTraces("s").single().uiLoadings.single()
        // Worked numbers: the start is the timeStampMicro of at(0), 1_000_000. The duration is 900
        // − 0. esl_mus_st is the post-resume timestamp, 1_000_400. esl_mus is 900 − 400 = 500.
        assertEquals(1_000_000L, loading.startTimeMicro)
        assertEquals(900L, loading.durationMicro)
        assertEquals(1_000_400L, loading.tags["esl_mus_st"])
        assertEquals(500L, loading.tags["esl_mus"])
    }
}
