/*
 * Tracks one app launch at a time through the activity callbacks, all synchronized on the monitor.
 * onActivityCreated and onActivityStarted open a launch and record stage start times.
 * onActivityResumed closes the launch and reports it with a zero end mark, and onActivityStopped
 * drops a launch whose activities all stopped before resuming. endAppLaunch may then report the
 * same launch once more, with the time since its earliest stage. The listener reads the stages
 * back through getAppLaunchStages.
 */
package ai.belmetor.apm.lifecycle

import ai.belmetor.apm.constants.ErrorMessages
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.model.AppLaunchStage
import ai.belmetor.apm.model.AppLaunchStageDetails
import ai.belmetor.apm.model.EventTimeMetricCapture
import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.EnumMap

/**
 * Registers on the Application and tells launches apart: the first activity created in the process
 * starts a cold launch, measured from this monitor's creation; an activity created while no activity
 * is started starts a warm one; an activity started again while none was started starts a hot one.
 * A launch ends when its activity resumes, and is handed to [listener] when its type is switched on.
 * A monitor created after the SDK init ([isAfterInit]) came too late to time a cold launch.
 */
class AppLifecycleMonitorImpl(
    applicationProvider: () -> Application?,
    isAfterInit: Boolean,
    private val listener: LifecycleListener
) : AppLifecycleMonitor, AppLaunchDataRepository, Application.ActivityLifecycleCallbacks {

    /**
     * Taken when the monitor is built. For a cold launch, its times become the start of
     * APP_CREATION.
     */
    private val creation = EventTimeMetricCapture()
    /**
     * True only until the first activity is created, and false from the outset when the monitor is
     * created after init.
     */
    private var coldLaunchPossible = !isAfterInit
    private val stages = EnumMap<AppLaunchStage, AppLaunchStageDetails>(AppLaunchStage::class.java)
    private var launchType: String? = null
    private var launchEnded = false
    private var endAppLaunchCalled = false
    /**
     * Number of activities started and not yet stopped. Zero means no activity is started.
     */
    private var startedActivities = 0

    init {
        applicationProvider()?.registerActivityLifecycleCallbacks(this)
    }

    /**
     * Copies the map, so a later launch clearing or adding stages does not change what the caller
     * holds. The stage detail objects themselves are shared, not copied.
     */
    @Synchronized
    override fun getAppLaunchStages(): Map<AppLaunchStage, AppLaunchStageDetails?> = EnumMap(stages)

    @Synchronized
    override fun isEndAppLaunchCalled() = endAppLaunchCalled

    /**
     * Resets all per-launch state, which lets endAppLaunch be accepted once for each launch.
     */
    private fun startLaunch(type: String) {
        stages.clear()
        launchType = type
        launchEnded = false
        endAppLaunchCalled = false
    }

    /**
     * The stage end starts at 0 and is filled in by the next callback.
     */
    private fun AppLaunchStage.begin(time: EventTimeMetricCapture, activity: Activity) {
        stages[this] = AppLaunchStageDetails(time.timeStampMicro, time.microTime, 0, activity.javaClass.name)
    }

    @Synchronized
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val now = EventTimeMetricCapture()
        // A new launch opens only when no activity is started and no launch is open. A second
        // activity created during an open launch adds nothing.
        if (startedActivities == 0 && (launchType == null || launchEnded)) {
            startLaunch(if (coldLaunchPossible) COLD else WARM)
            if (coldLaunchPossible) {
                // For a cold launch, app creation runs from the monitor's creation to this
                // activity's creation.
                stages[AppLaunchStage.APP_CREATION] = AppLaunchStageDetails(
                    creation.timeStampMicro, creation.microTime, now.microTime, activity.javaClass.name
                )
            }
            AppLaunchStage.ACTIVITY_CREATION.begin(now, activity)
        }
        // Cleared on every created activity, so only the first one can start a cold launch.
        coldLaunchPossible = false
    }

    @Synchronized
    override fun onActivityStarted(activity: Activity) {
        val now = EventTimeMetricCapture()
        // The first start in an open launch closes the creation stage. Otherwise, a start while
        // none is started opens a hot launch that has only ACTIVITY_START.
        if (launchType != null && !launchEnded && stages[AppLaunchStage.ACTIVITY_START] == null) {
            stages[AppLaunchStage.ACTIVITY_CREATION]?.stageEndTimeMicro = now.microTime
            AppLaunchStage.ACTIVITY_START.begin(now, activity)
        } else if (startedActivities == 0) {
            startLaunch(HOT)
            AppLaunchStage.ACTIVITY_START.begin(now, activity)
        }
        startedActivities++
    }

    @Synchronized
    override fun onActivityResumed(activity: Activity) {
        val activityStart = stages[AppLaunchStage.ACTIVITY_START]
        val type = launchType
        // Only an open launch with an ACTIVITY_START stage is ended here. Later resumes do
        // nothing.
        if (type == null || launchEnded || activityStart == null) return
        activityStart.stageEndTimeMicro = EventTimeMetricCapture().microTime
        launchEnded = true
        // The launch is always marked ended, but the listener hears about it only when its type is
        // enabled.
        if (disabledMessage(type) == null) listener.onAppLaunch(activity.javaClass.name, type, this, 0)
    }

    @Synchronized
    override fun onActivityStopped(activity: Activity) {
        // Clamped so that an extra stop never makes the count negative.
        startedActivities = maxOf(0, startedActivities - 1)
        // A launch whose activity left before resuming is dropped.
        if (startedActivities == 0 && !launchEnded) launchType = null
    }

    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    /**
     * Accepted only after a resume has ended the launch, and only once per launch. Any other call
     * logs an error.
     */
    @Synchronized
    override fun endAppLaunch() {
        val now = EventTimeMetricCapture()
        val logger = ApmServiceLocator.getInternalLogger()
        val type = launchType
        val activityStart = stages[AppLaunchStage.ACTIVITY_START]
        if (type == null || activityStart == null || !launchEnded) {
            return logger.logError(ErrorMessages.END_APP_LAUNCH_CALLED_TOO_EARLY)
        }
        val message = if (endAppLaunchCalled) ErrorMessages.END_APP_LAUNCH_NOT_CALLED_FOR_MULTIPLE_TIMES else disabledMessage(type)
        if (message != null) return logger.logError(message)
        endAppLaunchCalled = true
        // Measures from the earliest recorded stage: app creation for cold, activity creation for
        // warm, activity start for hot. For example, a stage start of 1000 and a now of 901000
        // give 900000.
        val launchStart = stages[AppLaunchStage.APP_CREATION] ?: stages[AppLaunchStage.ACTIVITY_CREATION] ?: activityStart
        listener.onAppLaunch(activityStart.stageScreenName ?: "", type, this, now.microTime - launchStart.stageStartTimeMicro)
    }

    /** Null when APM and the launch type are on, else the message telling what is off. */
    private fun disabledMessage(type: String): String? {
        val settings = ApmServiceLocator.getCoreConfiguration()
        // An enabled type needs no message. Otherwise the first setting found off picks the
        // message: APM itself, then the type's feature flag, else the type's SDK setting.
        if (settings.isAppLaunchEnabled(type)) return null
        val featureEnabled = when (type) {
            COLD -> settings.isColdAppLaunchFeatureEnabled
            HOT -> settings.isHotAppLaunchFeatureEnabled
            else -> settings.isWarmAppLaunchFeatureEnabled
        }
        // Capitalises the type for the message, so "cold" becomes "Cold".
        val name = type.replaceFirstChar { it.uppercase() }
        return when {
            !settings.isApmEnabled -> ErrorMessages.END_APP_LAUNCH_NOT_CALLED_APM_SDK_DISABLED
            !featureEnabled -> String.format(ErrorMessages.END_APP_LAUNCH_NOT_CALLED_APP_LAUNCH_TYPE_FEATURE_DISABLED, name)
            else -> String.format(ErrorMessages.END_APP_LAUNCH_NOT_CALLED_APP_LAUNCH_TYPE_SDK_DISABLED, name)
        }
    }

    /**
     * Launch type strings passed to the listener and to isAppLaunchEnabled.
     */
    private companion object {
        const val COLD = "cold"
        const val WARM = "warm"
        const val HOT = "hot"
    }
}
