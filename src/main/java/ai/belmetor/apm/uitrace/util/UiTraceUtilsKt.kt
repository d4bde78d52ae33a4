package ai.belmetor.apm.uitrace.util

import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.uitrace.model.UiTraceScreenModel
import ai.belmetor.apm.util.ClassNameResolver
import ai.belmetor.apm.util.device.DeviceStateProvider2

import android.app.Activity

/**
 * Device state is read once, when the params are built, using the given activity.
 */
internal fun createUiTraceParams(activity: Activity, deviceStateProvider: DeviceStateProvider2, startTimestamp: Long) =
    UiTraceScreenModel(
        getActivityName(activity),
        ClassNameResolver.getClassName(activity::class.java),
        deviceStateProvider.getDeviceState(activity),
        startTimestamp
    )

internal fun logUiTraceStart(logger: InternalApmLogger, screenName: String) =
    logger.debug("Started Auto UI Trace for screen with name \"$screenName\".")

/**
 * Duration comes from the cache model, so call this only after the trace's cache model has been
 * updated.
 */
internal fun logUiTraceEnd(logger: InternalApmLogger, screenName: String, cacheModel: ScreenLoadingCacheModel) =
    logger.debug("Ended Auto UI Trace for screen with name \"$screenName\".\nTotal duration: ${cacheModel.durationInSeconds()} seconds")
