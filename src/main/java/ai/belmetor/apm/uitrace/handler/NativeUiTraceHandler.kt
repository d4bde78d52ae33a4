/*
 * Runs activity lifecycle callbacks as tasks on the executor, so the repository work for each
 * callback happens on whatever thread the executor uses rather than in the callback itself. A
 * trace is keyed by the activity's resolved name plus its hashCode. Pre-create creates the trace,
 * create gets or creates it, resume initialises it with a model of device state, and pause ends it
 * and updates the screen rendering capture. Each task checks eligibility when it runs and logs any
 * throwable instead of letting it escape. As a SessionObserver, the handler passes the new session
 * id to the repository when auto UI traces are enabled.
 */
package ai.belmetor.apm.uitrace.handler

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.handler.session.SessionObserver
import ai.belmetor.apm.handler.session.SessionObserverRegistry
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.apm.screenrendering.repo.ScreenRenderingRepository
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityCallbacks
import ai.belmetor.apm.uitrace.model.UiTraceScreenLoadingModel
import ai.belmetor.apm.uitrace.repo.UiTracesRepository
import ai.belmetor.apm.uitrace.util.ActivityNameResolver
import ai.belmetor.apm.uitrace.util.UiTraceUtils
import ai.belmetor.apm.util.ApmLogHelper
import ai.belmetor.apm.util.device.DeviceStateProvider
import ai.belmetor.apm.util.view.ViewUtils
import ai.belmetor.library.model.common.Session
import android.app.Activity
import android.os.Bundle
import java.util.concurrent.Executor

internal class NativeUiTraceHandler(
    private val executor: Executor,
    private val repo: UiTracesRepository,
    private val configurationProvider: ApmSettings,
    private val logger: InternalApmLogger,
    private val deviceStateProvider: DeviceStateProvider,
    private val screenRenderingRepo: ScreenRenderingRepository,
) : ActivityCallbacks,
    SessionObserver {
    /**
     * Both conditions must hold: the activity is not ignored and auto UI traces are enabled. The
     * tasks call this when they run, not when the callback is queued, so the setting is read at
     * run time.
     */
    private fun isEligible(activity: Activity): Boolean = !ViewUtils.shouldIgnore(activity) && configurationProvider.isAutoUiTracesEnabled()

    /**
     * The hashCode separates two live instances of the same activity that share a resolved name.
     * For example, a name "Main" with hashCode 123 gives "Main-123". The create, init and end
     * calls match up only because each task builds this key from the same activity instance.
     */
    private fun buildActivityKey(activity: Activity): String = "${ActivityNameResolver.resolveName(activity)}-${activity.hashCode()}"

    /**
     * Battery level, power-save mode and orientation are read from the activity when the model is
     * built, which happens in the resume task. A null title becomes an empty string, and the final
     * flag is passed as false.
     */
    private fun buildUiTraceModel(
        startTime: Long,
        capture: EventTimeMetricCapture,
        activity: Activity,
    ): UiTraceScreenLoadingModel =
        UiTraceScreenLoadingModel(
            startTime,
            capture.timeStampMicro,
            capture.microTime,
            deviceStateProvider.getBatteryLevel(activity),
            deviceStateProvider.isPowerSaveModeEnabled(activity),
            deviceStateProvider.getScreenOrientation(activity),
            ActivityNameResolver.resolveName(activity),
            activity.title?.toString() ?: "",
            false,
        )

    private fun recordTrace(
        screenName: String,
        activity: Activity,
        capture: EventTimeMetricCapture,
    ) {
        // Frame collection is stopped before the screen model is stored. The capture is handed to
        // the save strategy only when endUiTrace returns a model; a null return leaves it held.
        screenRenderingRepo.updateCapture(
            ActivityNameResolver.resolveKey(activity),
            screenName,
            capture.timeStampMicro,
            capture.microTime,
        )
        // The trace is ended under the name-plus-hashCode key, while the rendering repository uses
        // ActivityNameResolver.resolveKey, so the two stores use different keys for one activity.
        // The end data is stamped with the pause capture's timeStampMicro. When endUiTrace returns
        // null, neither discardCapture nor the end log runs.
        repo
            .endUiTrace(
                buildActivityKey(activity),
                UiTraceUtils.createTraceEndData(activity, deviceStateProvider, capture.timeStampMicro),
            )?.let { model ->
                screenRenderingRepo.discardCapture(ActivityNameResolver.resolveKey(activity))
                // This log runs only for a non-null model, after discardCapture has returned.
                UiTraceUtils.logTraceEnded(logger, ActivityNameResolver.resolveName(activity), model)
            }
    }

    override fun onActivityPreCreated(
        activity: Activity,
        bundle: Bundle?,
        timeMetric: EventTimeMetricCapture,
        startTime: Long,
    ) {
        // Only the activity and startTime reach this task, so bundle and timeMetric are not used
        // at this stage.
        executor.execute(
            ActivityPreCreatedTask(activity, "onActivityPreCreated", this, this, activity, startTime),
        )
    }

    override fun onActivityCreated(
        activity: Activity,
        bundle: Bundle?,
        timeMetric: EventTimeMetricCapture,
        startTime: Long,
    ) {
        // getOrCreateUiTrace is used here, so a trace exists after creation even if no pre-create
        // task made one.
        executor.execute(
            ActivityCreatedTask(activity, "onActivityCreated", this, this, activity, startTime),
        )
    }

    override fun onActivityResumed(
        activity: Activity,
        timeMetric: EventTimeMetricCapture,
        startTime: Long,
    ) {
        // This is the only task that gets both startTime and timeMetric, because it builds the
        // full screen-loading model.
        executor.execute(
            ActivityResumedTask(activity, "onActivityResumed", this, this, activity, startTime, timeMetric),
        )
    }

    override fun onActivityPaused(
        activity: Activity,
        timeMetric: EventTimeMetricCapture,
    ) {
        // The pause capture supplies the end timestamp for the trace and the values passed to the
        // rendering capture update.
        executor.execute(
            ActivityPausedTask(activity, "onActivityPaused", this, this, activity, timeMetric),
        )
    }

    override fun onNewSessionStarted(
        runningSession: Session,
        session: Session?,
    ) {
        // Session changes also go through the executor. A throwable is logged and does not reach
        // the caller of onNewSessionStarted.
        executor.execute {
            runCatching {
                // When auto UI traces are disabled, the repository is not told about the session
                // change. The previous session argument is not used.
                if (configurationProvider.isAutoUiTracesEnabled()) {
                    repo.onSessionChanged(runningSession.id)
                }
            }.onFailure { throwable ->
                ApmLogHelper.logError(
                    logger,
                    "error while handling native ui traces on new session start",
                    throwable,
                )
            }
        }
    }

    /**
     * A registration failure is logged and swallowed, so the caller cannot tell whether
     * registration succeeded.
     */
    fun registerSessionObserver() {
        runCatching {
            SessionObserverRegistry.register(this)
        }.onFailure { throwable ->
            ApmLogHelper.logError(
                logger,
                "error while registering native ui trace handler as SessionObserver",
                throwable,
            )
        }
    }

    /**
     * Like registration, a failure here is only logged.
     */
    fun unregisterSessionObserver() {
        runCatching {
            SessionObserverRegistry.unregister(this)
        }.onFailure { throwable ->
            ApmLogHelper.logError(
                logger,
                "error while unregistering native ui trace handler as SessionObserver",
                throwable,
            )
        }
    }

    /**
     * Every caller in this class passes the same activity for activity and target, and the same
     * handler for handler and handlerRef, so within each pair the fields can be swapped. The same
     * holds for the other three task classes.
     */
    private class ActivityPreCreatedTask(
        private val activity: Activity,
        private val name: String,
        private val handler: NativeUiTraceHandler,
        private val handlerRef: NativeUiTraceHandler,
        private val target: Activity,
        private val startTime: Long,
    ) : Runnable {
        override fun run() {
            val message = "error while handling ui trace for ${ActivityNameResolver.resolveName(activity)} at $name"
            runCatching {
                if (handler.isEligible(activity)) {
                    // createUiTrace is used here, not getOrCreateUiTrace, so this is the step that
                    // starts a fresh trace for the key.
                    handlerRef.repo.createUiTrace(handlerRef.buildActivityKey(target), startTime)
                }
            }.onFailure { throwable ->
                ApmLogHelper.logError(
                    handler.logger,
                    message,
                    throwable,
                )
            }
        }
    }

    private class ActivityCreatedTask(
        private val activity: Activity,
        private val name: String,
        private val handler: NativeUiTraceHandler,
        private val handlerRef: NativeUiTraceHandler,
        private val target: Activity,
        private val startTime: Long,
    ) : Runnable {
        override fun run() {
            val message = "error while handling ui trace for ${ActivityNameResolver.resolveName(activity)} at $name"
            runCatching {
                if (handler.isEligible(activity)) {
                    // The startTime passed here comes from the created callback, not from
                    // pre-create.
                    handlerRef.repo.getOrCreateUiTrace(handlerRef.buildActivityKey(target), startTime)
                }
            }.onFailure { throwable ->
                ApmLogHelper.logError(
                    handler.logger,
                    message,
                    throwable,
                )
            }
        }
    }

    private class ActivityResumedTask(
        private val activity: Activity,
        private val name: String,
        private val handler: NativeUiTraceHandler,
        private val handlerRef: NativeUiTraceHandler,
        private val target: Activity,
        private val startTime: Long,
        private val timeMetric: EventTimeMetricCapture,
    ) : Runnable {
        override fun run() {
            val message = "error while handling ui trace for ${ActivityNameResolver.resolveName(activity)} at $name"
            runCatching {
                if (handler.isEligible(activity)) {
                    // The model is built on the executor thread, so device state is sampled when
                    // the task runs rather than when the activity resumed.
                    handlerRef.repo.initUiTrace(
                        handlerRef.buildActivityKey(target),
                        handlerRef.buildUiTraceModel(startTime, timeMetric, target),
                    )
                    // The start is logged only if initUiTrace returns without throwing.
                    UiTraceUtils.logTraceStarted(handlerRef.logger, ActivityNameResolver.resolveName(target))
                }
            }.onFailure { throwable ->
                ApmLogHelper.logError(
                    handler.logger,
                    message,
                    throwable,
                )
            }
        }
    }

    private class ActivityPausedTask(
        private val activity: Activity,
        private val name: String,
        private val handler: NativeUiTraceHandler,
        private val handlerRef: NativeUiTraceHandler,
        private val target: Activity,
        private val timeMetric: EventTimeMetricCapture,
    ) : Runnable {
        override fun run() {
            val message = "error while handling ui trace for ${ActivityNameResolver.resolveName(activity)} at $name"
            runCatching {
                if (handler.isEligible(activity)) {
                    // Pausing is where the screen model is stored and the rendering capture is
                    // saved.
                    handlerRef.recordTrace(ActivityNameResolver.resolveName(target), target, timeMetric)
                }
            }.onFailure { throwable ->
                ApmLogHelper.logError(
                    handler.logger,
                    message,
                    throwable,
                )
            }
        }
    }
}
