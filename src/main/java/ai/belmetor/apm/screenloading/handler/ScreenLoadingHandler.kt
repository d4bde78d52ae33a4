/*
 * Keeps at most one open screen-loading timing, tied to a UI trace id, and writes it to the
 * UI-trace cache when it is replaced, paused or flushed. reportScreenLoading starts a timing,
 * endScreenLoading stretches it to a given ttid and tags the extra time, and onActivityPaused,
 * cacheCurrentTrace or resetCurrentTrace store and clear it. reportScreenLoading, onActivityPaused
 * and cacheCurrentTrace run on the injected executor and return early when screen loading is
 * disabled, while endScreenLoading and resetCurrentTrace run on the caller's thread.
 * reportManualScreenLoading instead creates and ends a UI trace for a named screen and caches its
 * timing keyed by the start time.
 */
package ai.belmetor.apm.screenloading.handler

import ai.belmetor.apm.cache.handler.uitrace.UiTraceCacheHandler
import ai.belmetor.apm.cache.model.LaunchTiming
import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityCallbacks
import ai.belmetor.apm.uitrace.model.UiTraceScreenLoadingModel
import ai.belmetor.apm.uitrace.model.UiTraceScreenModel
import ai.belmetor.apm.uitrace.repo.UiTracesRepository
import ai.belmetor.apm.uitrace.util.ActivityNameResolver
import ai.belmetor.apm.util.ApmLogHelper
import ai.belmetor.apm.util.ClassNameResolver
import ai.belmetor.apm.util.device.DeviceStateProvider
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import android.app.Activity
import android.content.Context
import java.util.concurrent.Executor

/**
 * Handles CP screen loading metrics
 */
internal class ScreenLoadingHandler(
    private val configurationProvider: ApmSettings,
    private val cacheHandler: UiTraceCacheHandler,
    private val executor: Executor,
    private val logger: InternalApmLogger,
    private val uiTracesRepo: UiTracesRepository,
    private val deviceStateProvider: DeviceStateProvider,
    private val contextProvider: DependencyProvider<*>
) : ActivityCallbacks {

    /**
     * Read and written both by executor tasks and by endScreenLoading and resetCurrentTrace on the
     * caller's thread; it is set and cleared together with uiTraceId.
     */
    private var currentTrace: LaunchTiming? = null
    /**
     * Id of the UI trace the open timing belongs to; endScreenLoading drops calls with a different
     * id, and clearCurrentTrace uses it as the cache key.
     */
    private var uiTraceId: Long? = null

    private fun startTrace(
        time: Long,
        duration: Long,
        uiTraceId: Long,
        tags: Map<String, Long>?
    ) {
        // Tags are added to the new timing one entry at a time; a null map adds none.
        currentTrace = LaunchTiming().also {
            it.setStartTimeMicro(time)
            it.setDurationMicro(duration)
            tags?.forEach { (key, value) -> it.addTag(key, value) }
        }
        this.uiTraceId = uiTraceId
    }

    fun endScreenLoading(ttid: Long, uiTraceId: Long) {
        try {
            // With no open timing, the call does nothing and logs nothing.
            val trace = currentTrace ?: return
            val currentUiTraceId = this.uiTraceId
            // The ttid applies only to the UI trace that started the timing, so an id of 8 against
            // a stored 7 is logged and dropped.
            if (currentUiTraceId == null || uiTraceId != currentUiTraceId) {
                logger.logDebug("endScreenLoading not reported because of invalid uiTraceId")
                return
            }

            // A ttid of zero or less only tags esl_mus as 0 and leaves the duration unchanged.
            if (ttid <= 0) {
                setMusZero(trace)
            } else {
                applyMusTimes(trace, ttid)
            }
        } catch (e: Throwable) {
            // Any throwable, errors included, is reported here instead of reaching the caller.
            ApmLogHelper.reportError(logger, "error while reporting endScreenLoading", e)
        }
    }

    private fun createScreenLoadingTrace(
        screenName: String,
        startTime: Long,
        duration: Long
    ): ScreenLoadingCacheModel? {
        // A null context leaves the battery level at -1, power-save mode null and refresh rate 0;
        // a value that is not a Context throws here and is caught in reportManualScreenLoading.
        val context = contextProvider.invoke() as Context?
        val delegate = BelmetorInternalTrackingDelegate.getInstance()
        // Reads the current activity while holding the delegate's monitor; a null activity gives
        // an empty activity name in the screen model.
        val activity: Activity? = synchronized(delegate) {
            BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity()
        }
        // The key joins name and start time, e.g. "Home" and 1200 give "Home1200". The same name
        // with the same start time gives the same key.
        val screenLoadingTraceId = "$screenName$startTime"
        val batteryLevel = context?.let(deviceStateProvider::getBatteryLevel) ?: -1
        val powerSaveModeEnabled = context?.let(deviceStateProvider::isPowerSaveModeEnabled)
        val screenOrientation = deviceStateProvider.getScreenOrientation(activity)
        val screenLoadingTrace = UiTraceScreenLoadingModel(
            startTime,
            startTime,
            startTime,
            batteryLevel,
            powerSaveModeEnabled,
            screenOrientation,
            screenName,
            screenName,
            false
        )
        // initUiTrace and endUiTrace must use the same key, and the result of endUiTrace, possibly
        // null, becomes this method's return value.
        uiTracesRepo.initUiTrace(screenLoadingTraceId, screenLoadingTrace)
        // The end time given is startTime + duration, e.g. 5000 + 1200 = 6200.
        val screenModel = UiTraceScreenModel(
            activity?.let { it::class.java }
                ?.let { ActivityNameResolver.getActivityName(it) }
                .orEmpty(),
            ClassNameResolver.getFragmentClassName(ScreenLoadingHandler::class.java),
            context?.let(deviceStateProvider::getRefreshRate) ?: 0,
            startTime + duration
        )
        return uiTracesRepo.endUiTrace(screenLoadingTraceId, screenModel)
    }

    fun reportScreenLoading(
        time: Long,
        duration: Long,
        uiTraceId: Long,
        tags: Map<String, Long>?
    ) {
        // The enabled check and the restart both run on the executor, so the caller returns before
        // the timing is replaced.
        executor.execute {
            try {
                if (configurationProvider.isScreenLoadingEnabled.not()) {
                    logger.logDebug("CPScreenLoadingHandler.reportScreenLoading was not called because feature is disabled")
                    return@execute
                }

                // Any previous timing is cached under its own id before the new one starts, so
                // after two reports the first is cached and the second stays open.
                restartTrace(time, duration, uiTraceId, tags)
            } catch (e: Throwable) {
                ApmLogHelper.reportError(logger, "error while reporting ScreenLoading", e)
            }
        }
    }

    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute {
            try {
                if (configurationProvider.isScreenLoadingEnabled.not()) {
                    logger.logDebug("CPScreenLoadingHandler.onActivityPaused was not called because feature is disabled")
                    return@execute
                }

                // Pausing any activity caches the open timing and clears it.
                clearCurrentTrace()
            } catch (e: Throwable) {
                ApmLogHelper.reportError(logger, "error while reporting ScreenLoading", e)
            }
        }
    }

    private fun setMusZero(
        screenLoadingTrace: LaunchTiming
    ) = screenLoadingTrace.addTag("esl_mus", 0L)

    private fun applyMusTimes(
        screenLoadingTrace: LaunchTiming,
        ttid: Long
    ) {
        // Example: start 1000, duration 200 and ttid 1500 give esl_mus_st 1200, esl_mus 300 and a new
        // duration of 500. esl_mus is negative when ttid is below musStart.
        val musStart = screenLoadingTrace.getStartTimeMicro() + screenLoadingTrace.getDurationMicro()
        val musDuration = ttid - musStart
        // The duration is changed only after musStart has been read, because musStart depends on
        // the old duration.
        screenLoadingTrace.setDurationMicro(ttid - screenLoadingTrace.getStartTimeMicro())
        screenLoadingTrace.addTag("esl_mus_st", musStart)
        screenLoadingTrace.addTag("esl_mus", musDuration)
    }

    fun reportManualScreenLoading(
        screenName: String,
        time: Long,
        duration: Long,
        tags: Map<String, Long>?
    ) = executor.execute {
        val errorMessage = "Error while reporting manual screen loading with trace"

        try {
            val screenTrace = createScreenLoadingTrace(screenName, time, duration)

            val timingTrace = LaunchTiming()

            timingTrace.setStartTimeMicro(time)
            timingTrace.setDurationMicro(duration)
            // Tags are set through the property here, while startTrace adds them one entry at a
            // time.
            timingTrace.tags = tags

            // When the repo returns no model, the timing is not cached. The UI trace made above
            // takes the start time as its id.
            if (screenTrace != null) {
                screenTrace.add(timingTrace)
                // The cache key here is the start time, whereas clearCurrentTrace keys by the
                // stored UI trace id.
                cacheHandler.insertScreenLoading(timingTrace, time)
            }
        } catch (e: Throwable) {
            ApmLogHelper.reportError(logger, errorMessage, e)
        }
    }

    private fun restartTrace(
        time: Long,
        duration: Long,
        uiTraceId: Long,
        tags: Map<String, Long>?
    ) {
        // Clearing first caches the old timing under the old id; in the opposite order the new
        // timing would be cached and discarded at once.
        clearCurrentTrace()
        startTrace(time, duration, uiTraceId, tags)
    }

    private fun clearCurrentTrace() {
        // Copied to locals so the null checks hold; both values must be set for anything to be
        // cached, and both are cleared either way.
        val screenLoadingTrace = currentTrace
        val uiTraceId = uiTraceId
        if (screenLoadingTrace != null && uiTraceId != null) {
            cacheHandler.insertScreenLoading(screenLoadingTrace, uiTraceId)
        }
        this.uiTraceId = null
        this.currentTrace = null
    }

    /**
     * Runs on the caller's thread and skips the screen-loading check, unlike cacheCurrentTrace.
     */
    fun resetCurrentTrace() {
        clearCurrentTrace()
    }

    fun cacheCurrentTrace() {
        // Performs the same flush as onActivityPaused, on the executor and only while screen
        // loading is enabled.
        executor.execute {
            try {
                if (configurationProvider.isScreenLoadingEnabled.not()) {
                    logger.logDebug("CPScreenLoadingHandler.cacheCurrentTrace was not called because feature is disabled")
                    return@execute
                }

                clearCurrentTrace()
            } catch (e: Throwable) {
                ApmLogHelper.reportError(logger, "Failed to cache current screenLoading trace", e)
            }
        }
    }
}
