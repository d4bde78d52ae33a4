/*
 * Runs one custom UI trace at a time by name. startTrace records a start model in the UI trace
 * repository under a prefixed key and, when screen rendering is enabled, starts a frame capture on
 * the activity's window. endTrace closes both under the same key. currentTrace is the only state
 * this handler keeps, and it holds the running name, so starting a second trace first ends the one
 * running. App calls must start and end on the main looper, while an end that brings rendering
 * data may come from any thread.
 */
package ai.belmetor.apm.handler.uitrace.customuitraces

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.constants.ErrorMessages
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.apm.screenrendering.cache.ScreenRenderingCacheListener
import ai.belmetor.apm.screenrendering.models.cp.BelmetorScreenRenderingData
import ai.belmetor.apm.screenrendering.repo.ScreenRenderingRepository
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityCallbacksHandler
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityLifecycleAdapter
import ai.belmetor.apm.uitrace.di.UiTraceDependencies
import ai.belmetor.apm.uitrace.model.UiTraceScreenLoadingModel
import ai.belmetor.apm.uitrace.repo.UiTracesRepository
import ai.belmetor.apm.uitrace.util.ActivityNameResolver
import ai.belmetor.apm.uitrace.util.UiTraceUtils
import ai.belmetor.apm.util.device.DeviceInfoProvider
import ai.belmetor.apm.util.device.DeviceStateProvider
import ai.belmetor.apm.util.powermanagement.BatteryLevelChangeListener
import ai.belmetor.apm.util.powermanagement.PowerManagementHelper
import ai.belmetor.apm.util.powermanagement.PowerSaveModeListener
import ai.belmetor.apm.util.powermanagement.PowerSaveModeMonitor
import android.app.Activity
import android.os.Looper

/**
 * Keeps the running custom UI trace in the UI trace repository (stored under the current session
 * like the auto traces, power listeners included) and captures its frames on the activity's
 * window while screen rendering is on. Starting a trace ends the running one.
 */
internal class CustomUiTraceHandlerImpl(
    private val powerManagementHelper: BatteryLevelChangeListener,
    private val powerSaveModeMonitor: PowerSaveModeListener,
    private val deviceStateProvider: DeviceStateProvider,
    private val configurationProvider: ApmSettings,
    private val logger: InternalApmLogger,
    private val screenRenderingRepo: ScreenRenderingRepository,
    private val screenRenderingSaveStrategy: ScreenRenderingCacheListener?,
    private val traceRepo: DependencyProvider<UiTracesRepository>,
) : CustomUiTraceHandler, ActivityCallbacksHandler {
    /**
     * Takes the concrete power and device helpers. Each traceRepo() call goes to
     * UiTraceDependencies.getTraceRepo() at that moment rather than keeping one instance.
     */
    constructor(
        powerManagementHelper: PowerManagementHelper,
        powerSaveModeMonitor: PowerSaveModeMonitor,
        deviceInfoProvider: DeviceInfoProvider,
        configurationProvider: ApmSettings,
        logger: InternalApmLogger,
        screenRenderingRepo: ScreenRenderingRepository,
        screenRenderingSaveStrategy: ScreenRenderingCacheListener?,
    ) : this(
        powerManagementHelper, powerSaveModeMonitor, deviceInfoProvider, configurationProvider, logger,
        screenRenderingRepo, screenRenderingSaveStrategy, DependencyProvider { UiTraceDependencies.getTraceRepo() },
    )

    /**
     * Name of the running trace, or null when none is running. It is volatile so that reads from
     * other threads see the last start or end.
     */
    @Volatile
    private var currentTrace: String? = null

    /**
     * Both repositories store the trace under this key, so start and end match only by name. For
     * example, "checkout" gives "custom-ui-trace-checkout".
     */
    private fun key(name: String) = "custom-ui-trace-$name"

    override fun getCurrentTrace(): Any? = currentTrace

    override fun startTrace(name: String, activity: Activity, callingThread: Looper) {
        // A blank name (empty or whitespace only) logs an error and starts nothing.
        if (name.isBlank()) return logger.logError(ErrorMessages.UI_TRACE_NAME_NULL_OR_EMPTY)
        if (callingThread != Looper.getMainLooper()) {
            return logger.logWarning(ErrorMessages.UI_TRACE_NOT_STARTED_BACKGROUND_THREAD.replace("\$name", name))
        }
        // A running trace is ended first with no rendering data, and the warning names both the
        // new trace and the old one.
        currentTrace?.let {
            logger.logWarning(ErrorMessages.UI_TRACE_STARTED_TWICE.replace("\$s1", name).replace("\$s2", it))
            endTrace(activity, callingThread, null)
        }
        // One capture supplies both the wall-clock and the monotonic start times to the trace
        // model and to the rendering capture, so the two line up.
        val capture = EventTimeMetricCapture()
        val id = ActivityLifecycleAdapter.nextId()
        traceRepo().initUiTrace(
            key(name),
            UiTraceScreenLoadingModel(
                id, capture.timeStampMicro, capture.microTime,
                deviceStateProvider.getBatteryLevel(activity), deviceStateProvider.isPowerSaveModeEnabled(activity),
                deviceStateProvider.getScreenOrientation(activity), name, ActivityNameResolver.resolveName(activity), false,
            ),
        )
        if (configurationProvider.isScreenRenderingEnabled) {
            screenRenderingRepo.startCapture(key(name), activity.window, name, capture.timeStampMicro, capture.microTime, id)
        }
        // Set only after the repository start (and any capture start) has been recorded.
        currentTrace = name
        logger.logDebug("Started Custom UI Trace \"$name\".")
    }

    override fun endTrace(activity: Activity, callingThread: Looper?, data: BelmetorScreenRenderingData?) {
        // Without a running trace, this logs an error and returns.
        val name = currentTrace ?: return logger.logError(ErrorMessages.UI_TRACE_END_NOT_STARTED)
        // Ends from the cross-platform layer carry data and may come from any thread. Only ends
        // with no data must be on the main looper.
        if (data == null && callingThread != Looper.getMainLooper()) {
            return logger.logWarning(ErrorMessages.UI_TRACE_ENDED_FROM_BACKGROUND_THREAD)
        }
        // Cleared before the repository calls, so a new startTrace sees no running trace.
        currentTrace = null
        val end = EventTimeMetricCapture()
        // The capture end is updated first so that the rendering window matches the trace's end
        // time.
        screenRenderingRepo.updateCapture(key(name), name, end.timeStampMicro, end.microTime)
        val model = traceRepo().endUiTrace(key(name), UiTraceUtils.createTraceEndData(activity, deviceStateProvider, end.timeStampMicro, name))
        // With no model from the repository, the capture is stopped. With data, it is stopped and
        // the data is saved for the model's start and end times. With neither, the capture is
        // discarded.
        when {
            model == null -> screenRenderingRepo.stopCapture(key(name), end.timeStampMicro, end.microTime)
            data != null -> {
                screenRenderingRepo.stopCapture(key(name), end.timeStampMicro, end.microTime)
                screenRenderingSaveStrategy?.save(data, model.startTimeMicro, model.endTimeMicro)
            }
            else -> screenRenderingRepo.discardCapture(key(name))
        }
        logger.logDebug("Ended Custom UI Trace \"$name\".")
    }
}
