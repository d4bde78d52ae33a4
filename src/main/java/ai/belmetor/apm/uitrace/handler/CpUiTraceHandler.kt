/*
 * Traces screen loads for screens reported by name, keeping one trace open at a time. Screen
 * changes are posted to the executor; each one ends the previous screen's trace and starts one for
 * the new name, recording device state from the current activity in the repository. How a trace
 * ends depends on the platform value. With 8 it ends only through stopCurrentScreenTrace and may
 * save given rendering data. Otherwise an activity pause also ends it, and the rendering capture
 * is updated and then discarded. As a session observer it forwards new session ids to the
 * repository, but it must be registered explicitly.
 */
package ai.belmetor.apm.uitrace.handler

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.handler.session.SessionObserver
import ai.belmetor.apm.handler.session.SessionObserverRegistry
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.apm.screenrendering.cache.ScreenRenderingCacheListener
import ai.belmetor.apm.screenrendering.models.cp.BelmetorScreenRenderingData
import ai.belmetor.apm.screenrendering.repo.ScreenRenderingRepository
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityCallbacks
import ai.belmetor.apm.uitrace.model.UiTraceScreenLoadingModel
import ai.belmetor.apm.uitrace.repo.UiTracesRepository
import ai.belmetor.apm.uitrace.util.UiTraceUtils
import ai.belmetor.apm.util.ApmLogHelper
import ai.belmetor.apm.util.device.DeviceStateProvider
import ai.belmetor.apm.util.view.ViewUtils
import ai.belmetor.library.model.common.Session
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import android.app.Activity
import java.util.concurrent.Executor

internal class CpUiTraceHandler(
    private val internalTrackingDelegate: BelmetorInternalTrackingDelegate,
    private val executor: Executor,
    private val configurationProvider: ApmSettings,
    private val repo: UiTracesRepository,
    private val logger: InternalApmLogger,
    private val deviceStateProvider: DeviceStateProvider,
    private val screenRenderingRepo: ScreenRenderingRepository,
    private val screenRenderingSaveStrategy: ScreenRenderingCacheListener,
) : ActivityCallbacks, SessionObserver {

    /**
     * Blank means no screen has been traced yet, so the first accepted change starts a trace
     * instead of restarting one.
     */
    private var currentScreenName: String = ""

    /**
     * True only for a non-blank name while auto UI traces are enabled; for example "  ", or any
     * name while the setting is off, is rejected.
     */
    private fun shouldTrace(screenName: String): Boolean {
        return !(screenName.isBlank() || !configurationProvider.isAutoUiTracesEnabled)
    }

    /**
     * Ending before starting keeps only one trace open, and the new screen's start time becomes
     * the old trace's end time.
     */
    private fun restartScreenTrace(screenName: String, startTime: Long, traceId: Long) {
        stopCurrentScreenTrace(startTime)
        startScreenTrace(screenName, startTime, traceId)
    }

    private fun startScreenTrace(screenName: String, startTime: Long, traceId: Long) {
        // Nothing starts when there is no current activity (this is logged) or when ViewUtils says
        // to ignore it.
        val currentActivity = internalTrackingDelegate.currentActivity
            .also { if (it == null) logger.log("Can not trace the current screen because Activity is null") }
            ?.takeUnless { ViewUtils.shouldIgnore(it) } ?: return


        val screenTraceModel = createTraceModel(
            traceId = traceId,
            startTime = startTime,
            activity = currentActivity,
            screenName = screenName,
        )
        repo.initUiTrace(screenName, screenTraceModel)

        UiTraceUtils.logTraceStarted(logger, screenName)

        // Rendering capture starts only for platform value 4 with screen rendering enabled; it is
        // keyed by screen name and gets the start time for both time arguments.
        if (SettingsManager.getInstance().currentPlatform == 4 &&
            configurationProvider.isScreenRenderingEnabled
        ) {
            screenRenderingRepo.startCapture(screenName, currentActivity.window, screenName, startTime, startTime, traceId)
        }
    }

    private fun createTraceModel(
        screenName: String,
        startTime: Long,
        traceId: Long,
        activity: Activity,
    ): UiTraceScreenLoadingModel {
        // Battery, power-save mode and orientation are read once, from the activity current at
        // start; the model gets the start time and the screen name twice each, plus false.
        val batteryLevel = deviceStateProvider.getBatteryLevel(activity)
        val powerSaveModeEnabled = deviceStateProvider.isPowerSaveModeEnabled(activity)
        val orientation = deviceStateProvider.getScreenOrientation(activity)
        return UiTraceScreenLoadingModel(
            traceId,
            startTime,
            startTime,
            batteryLevel,
            powerSaveModeEnabled,
            orientation,
            screenName,
            screenName,
            false,
        )
    }

    private fun finishScreenTrace(
        screenName: String,
        activity: Activity,
        endTime: Long,
        screenRenderData: BelmetorScreenRenderingData? = null,
    ) {
        // For platform 8, rendering data, if any, is saved within the ended trace's start and end
        // microseconds. Otherwise the capture gets the end time first and is discarded after the
        // trace ends. When endUiTrace returns null, nothing is saved, discarded or logged.
        if (SettingsManager.getInstance().currentPlatform == 8) {
            repo.endUiTrace(screenName, UiTraceUtils.createTraceEndData(activity, deviceStateProvider, endTime, screenName))?.let {
                screenRenderData?.let { data ->
                    screenRenderingSaveStrategy.save(data, it.startTimeMicro, it.endTimeMicro)
                }
                UiTraceUtils.logTraceEnded(logger, screenName, it)
            }
        } else {
            screenRenderingRepo.updateCapture(screenName, screenName, endTime, null)
            repo.endUiTrace(screenName, UiTraceUtils.createTraceEndData(activity, deviceStateProvider, endTime, screenName))?.let {
                screenRenderingRepo.discardCapture(screenName)
                UiTraceUtils.logTraceEnded(logger, screenName, it)
            }
        }

    }

    // Session Observer

    fun registerSessionObserver() {
        // Registration errors are logged rather than thrown, so a failure leaves the handler
        // working without session updates.
        runCatching {
            SessionObserverRegistry.register(this)
        }.onFailure {
            ApmLogHelper.logError(logger, "error while registering cp ui trace handler as SessionObserver", it)
        }
    }

    fun unregisterSessionObserver() {
        runCatching {
            SessionObserverRegistry.unregister(this)
        }.onFailure {
            ApmLogHelper.logError(logger, "error while unregistering cp ui trace handler as SessionObserver", it)
        }
    }

    // Traces Handling

    fun onScreenChanged(screenName: String?, startTime: Long, traceId: Long) {
        // Posting to the executor puts screen changes in order with pauses and session events, so
        // currentScreenName is not changed by these paths at the same time.
        executor.execute { handleScreenChanged(screenName, startTime, traceId) }
    }

    fun handleScreenChanged(screenName: String?, startTime: Long, traceId: Long) {
        runCatching {
            // Example: "Home" then "Cart". The first call starts Home; the second stops Home at
            // Cart's start time and starts Cart. The name is stored even if the start returned
            // early because there was no activity.
            screenName?.takeIf { shouldTrace(it) }?.let {
                if (currentScreenName.isBlank()) {
                    startScreenTrace(it, startTime, traceId)
                } else {
                    restartScreenTrace(it, startTime, traceId)
                }
                currentScreenName = it
            }
        }.onFailure {
            ApmLogHelper.logError(logger, "Error while handling cp screen changed while starting ui trace for $screenName", it)
        }
    }

    /**
     * Runs on the caller's thread, not the executor, and ends the trace named by currentScreenName
     * using whatever activity is current now.
     */
    fun stopCurrentScreenTrace(endTime: Long, screenRenderData: BelmetorScreenRenderingData? = null) {
        internalTrackingDelegate.currentActivity
            .also { if (it == null) logger.log("Can not stop tracing the current screen because Activity is null") }
            ?.takeUnless { ViewUtils.shouldIgnore(it) }
            ?.let {
                finishScreenTrace(
                    currentScreenName,
                    it,
                    endTime,
                    screenRenderData
                )
            }
    }

    /**
     * On platforms other than 8, a pause ends the current screen's trace at the pause timestamp in
     * microseconds. currentScreenName is kept, so the next screen change still goes through
     * restartScreenTrace.
     */
    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute {
            runCatching {
                if (SettingsManager.getInstance().currentPlatform != 8) {
                    currentScreenName.takeIf { shouldTrace(it) }
                        ?.takeUnless { ViewUtils.shouldIgnore(activity) }
                        ?.let {
                            finishScreenTrace(
                                screenName = it,
                                activity = activity,
                                endTime = timeMetric.timeStampMicro
                            )
                        }
                }
            }.onFailure {
                ApmLogHelper.logError(logger, "error while handling cp ui trace $currentScreenName at onActivityPaused", it)
            }
        }
    }

    /**
     * Uses only the running session's id, and does nothing when auto UI traces are disabled.
     */
    override fun onNewSessionStarted(runningSession: Session, session: Session?) {
        executor.execute {
            runCatching {
                if (configurationProvider.isAutoUiTracesEnabled) {
                    repo.onSessionChanged(runningSession.id)
                }
            }.onFailure {
                ApmLogHelper.logError(logger, "error while handling cp ui traces on new session start", it)
            }
        }
    }
}
