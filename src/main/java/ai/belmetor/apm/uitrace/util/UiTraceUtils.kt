package ai.belmetor.apm.uitrace.util

import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.uitrace.model.UiTraceScreenModel
import ai.belmetor.apm.util.ClassNameResolver
import ai.belmetor.apm.util.device.DeviceStateProvider

import android.app.Activity

internal object UiTraceUtils {
    /**
     * Device state is read once, when the params are built, using the given activity. The screen
     * name is the activity's unless given (cross-platform and custom traces keep their own).
     */
    fun createTraceEndData(
        activity: Activity,
        deviceStateProvider: DeviceStateProvider,
        endTimeMicro: Long,
        screenName: String = ActivityNameResolver.resolveName(activity),
    ) =
        UiTraceScreenModel(
            screenName,
            ClassNameResolver.getClassName(activity::class.java),
            deviceStateProvider.getRefreshRate(activity),
            endTimeMicro
        )

    fun logTraceStarted(logger: InternalApmLogger, screenName: String) =
        logger.debug("Started Auto UI Trace for screen with name \"$screenName\".")

    /**
     * Duration comes from the cache model, so call this only after the trace's cache model has been
     * updated.
     */
    fun logTraceEnded(logger: InternalApmLogger, screenName: String, cacheModel: ScreenLoadingCacheModel) =
        logger.debug("Ended Auto UI Trace for screen with name \"$screenName\".\nTotal duration: ${cacheModel.durationInSeconds()} seconds")
}
