/*
 * Turns activity lifecycle events into screen loading records in ScreenLoadingRepository, with one
 * screen per activity class name. Each event is queued on the executor, where the switch is
 * checked and the name is resolved. Pre-create and create open the screen under the visit's trace
 * id, start and resume add stage metrics, post-resume records the final stage, and pause ends the
 * screen. App-reported end captures go through the same executor in reportMetricCapture.
 */
package ai.belmetor.apm.screenloading.handler

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandler.Companion.STAGE_CREATED
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandler.Companion.STAGE_PRE_CREATED
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandler.Companion.STAGE_RESUMED
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandler.Companion.STAGE_STARTED
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.apm.screenloading.repo.ScreenLoadingRepository
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityCallbacks
import ai.belmetor.apm.uitrace.util.ActivityNameResolver
import ai.belmetor.apm.constants.ErrorMessages
import android.app.Activity
import android.os.Bundle
import java.util.concurrent.Executor

/**
 * Native screen loading: a screen is tracked from its creation (under the UI trace id of that
 * visit) through its lifecycle stages, takes the app's end capture while it is on screen and is
 * ended, and cached, when it is paused. Screens are keyed by the activity's class name.
 */
internal class NativeScreenLoadingHandler(
    private val executor: Executor,
    private val mainThreadHandlerProvider: DependencyProvider<*>,
    private val configurationProvider: ApmSettings,
    private val repo: ScreenLoadingRepository,
    private val logger: InternalApmLogger,
) : ActivityCallbacks {

    /**
     * The switch is read when the task runs, not when the event fires, so an event queued before
     * the feature is turned off is still skipped. Any throw, from name resolution or from the
     * repository, is logged and swallowed, so one bad event does not stop later ones.
     */
    private fun onEnabled(activity: Activity, block: (String) -> Unit) = executor.execute {
        runCatching {
            if (configurationProvider.isScreenLoadingEnabled) block(ActivityNameResolver.getActivityName(activity.javaClass))
        }.onFailure { logger.logError("Error while handling screen loading", it) }
    }

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture, traceStartTime: Long) =
        onEnabled(activity) {
            repo.createScreen(it, traceStartTime)
            repo.addStageMetric(it, timeMetric, STAGE_PRE_CREATED)
        }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture, traceStartTime: Long) =
        onEnabled(activity) {
            // Pre-create and create get the same trace id, because the adapter's getOrPut gives an
            // activity one id until it is paused. This call uses ensureScreen where pre-create
            // used createScreen.
            repo.ensureScreen(it, traceStartTime)
            repo.addStageMetric(it, timeMetric, STAGE_CREATED)
        }

    override fun onActivityStarted(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture, traceStartTime: Long) =
        onEnabled(activity) { repo.addStageMetric(it, timeMetric, STAGE_STARTED) }

    override fun onActivityResumed(activity: Activity, timeMetric: EventTimeMetricCapture, traceStartTime: Long) =
        onEnabled(activity) { repo.addStageMetric(it, timeMetric, STAGE_RESUMED) }

    override fun onActivityPostResumed(activity: Activity, timeMetric: EventTimeMetricCapture, traceStartTime: Long) =
        onEnabled(activity) { repo.addFinalStage(it, timeMetric) }

    /**
     * The screen is ended by name only. The adapter gives the activity a new trace id right after
     * this event, so its later events carry a different id.
     */
    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) =
        onEnabled(activity) { repo.endScreen(it) }

    /**
     * The end of loading the app reports for a screen; refused once the screen has been left.
     */
    fun reportMetricCapture(screenClass: Class<Any>, capture: EventTimeMetricCapture) = executor.execute {
        // Unlike the lifecycle events, this path does not check the screen loading switch or catch
        // exceptions. A false result from tryAddCapture is only logged as a warning.
        if (!repo.tryAddCapture(ActivityNameResolver.getActivityName(screenClass), capture)) {
            logger.logWarning(ErrorMessages.END_SCREEN_NOT_DISPATCHED_INVALID_SCREEN)
        }
    }
}
