/*
 * Forwards activity lifecycle callbacks to the screen-rendering repository as tasks on an
 * executor. Created, resumed and stopped events start a capture, keyed by the resolved activity
 * key, with the activity's window, type, both timestamp forms and the trace start time. Destroyed
 * events stop the capture under the same key. Each task checks its gate on the executor thread
 * when it runs: the activity must not be ignored, screen rendering must be enabled and the current
 * platform must equal 2.
 */
package ai.belmetor.apm.screenrendering.handlers

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.apm.screenrendering.repo.ScreenRenderingRepository
import ai.belmetor.apm.uitrace.util.ActivityNameResolver
import ai.belmetor.apm.util.view.ViewUtils
import ai.belmetor.library.settings.SettingsManager
import android.app.Activity
import android.os.Bundle
import java.util.concurrent.Executor

/**
 * Holds no state of its own, so every callback depends only on its arguments and on the settings
 * read when its task runs.
 */
internal class ScreenRenderingActivityHandler(
    private val apmConfigurationProvider: ApmSettings,
    private val screenRenderingRepo: ScreenRenderingRepository,
    private val executor: Executor,
) : ScreenRenderingHandler {
    /**
     * Capture needs the activity not to be ignored and isScreenRenderingEnabled to return true.
     */
    private fun shouldCapture(activity: Activity): Boolean = !ViewUtils.shouldIgnore(activity) && apmConfigurationProvider.isScreenRenderingEnabled()

    override fun onActivityCreated(
        activity: Activity,
        bundle: Bundle?,
        timeMetric: EventTimeMetricCapture,
        traceStartTime: Long,
    ) {
        // The callback returns at once and the work runs later, so a settings change made between
        // the callback and the task still decides whether the capture starts.
        executor.execute {
            val platform = SettingsManager.getInstance().getCurrentPlatform()

            // The ignore and enabled checks run before the platform comparison; if either fails,
            // the platform value is read but not used.
            if (!shouldCapture(activity) || platform != 2) return@execute

            // Created, resumed and stopped all start with the same arguments: key, window, type
            // and both timestamp forms.
            screenRenderingRepo.startCapture(
                ActivityNameResolver.resolveKey(activity),
                activity.window,
                ActivityNameResolver.resolveType(activity),
                timeMetric.timeStampMicro,
                timeMetric.microTime,
                traceStartTime,
            )
        }
    }

    override fun onActivityResumed(
        activity: Activity,
        timeMetric: EventTimeMetricCapture,
        traceStartTime: Long,
    ) {
        executor.execute {
            val platform = SettingsManager.getInstance().getCurrentPlatform()

            if (!shouldCapture(activity) || platform != 2) return@execute

            screenRenderingRepo.startCapture(
                ActivityNameResolver.resolveKey(activity),
                activity.window,
                ActivityNameResolver.resolveType(activity),
                timeMetric.timeStampMicro,
                timeMetric.microTime,
                traceStartTime,
            )
        }
    }

    override fun onActivityStopped(
        activity: Activity,
        timeMetric: EventTimeMetricCapture,
        traceStartTime: Long,
    ) {
        executor.execute {
            val platform = SettingsManager.getInstance().getCurrentPlatform()

            if (!shouldCapture(activity) || platform != 2) return@execute

            screenRenderingRepo.startCapture(
                ActivityNameResolver.resolveKey(activity),
                activity.window,
                ActivityNameResolver.resolveType(activity),
                timeMetric.timeStampMicro,
                timeMetric.microTime,
                traceStartTime,
            )
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Taken on the calling thread before the task is queued, so the stop time is when the
        // callback fired, not when the executor gets to it.
        val timeMetric = EventTimeMetricCapture()
        // The key is resolved before queuing, while the activity is handled on the caller's
        // thread; the task only reuses this string for the stop.
        val activityName = ActivityNameResolver.resolveKey(activity)

        executor.execute {
            val platform = SettingsManager.getInstance().getCurrentPlatform()

            if (!shouldCapture(activity) || platform != 2) return@execute

            // Stopping is keyed like the start, and no window is passed.
            screenRenderingRepo.stopCapture(
                activityName,
                timeMetric.timeStampMicro,
                timeMetric.microTime,
            )
        }
    }
}
