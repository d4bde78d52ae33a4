/*
 * Static entry point that forwards UI-trace, screen-rendering, screen-loading, feature-check and
 * sanitizer calls to one ApmFacade obtained from ApmServiceLocator. Each method is @JvmStatic, so
 * Java callers can use it without going through the object instance. Most methods pass their
 * arguments on unchanged. Sanitizer registration is the one method with its own branching.
 */
package ai.belmetor.apm

import ai.belmetor.apm.configuration.cp.FeatureAvailabilityCallback
import ai.belmetor.apm.configuration.cp.RefreshRateCallback
import ai.belmetor.apm.configuration.cp.ToleranceValueCallback
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.logger.APMLogger
import ai.belmetor.apm.sanitization.AsyncSanitizer
import ai.belmetor.apm.screenrendering.models.cp.BelmetorScreenRenderingData
import ai.belmetor.apm.util.ApmUtils
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogSnapshot
import android.view.Window
import kotlin.jvm.JvmStatic

internal object InternalAPM {
    /**
     * The facade is looked up on first use rather than when the object loads. Kotlin's default
     * lazy mode is synchronized, so concurrent first calls still share one instance.
     */
    private val apmImplementation: ApmFacade by lazy { ApmServiceLocator.getBelmetorLogger() }

    @JvmStatic
    fun _endAutoUiTraceWithScreenRendering(
        screenRenderingData: BelmetorScreenRenderingData,
        endTimestampMus: Long,
    ) {
        apmImplementation.addUiTraceRenderingData(screenRenderingData, endTimestampMus)
    }

    @JvmStatic
    fun _endCustomUiTraceWithScreenRenderingCP(screenRenderingData: BelmetorScreenRenderingData) {
        apmImplementation.endCustomUiTraceWithData(screenRenderingData)
    }

    @JvmStatic
    fun _startUiTraceCP(screenName: String, microTimeStamp: Long, traceId: Long) {
        apmImplementation.reportUiTraceEvent(screenName, microTimeStamp, traceId)
    }

    @JvmStatic
    fun _reportScreenLoadingCP(
        startTimeStampMicro: Long,
        durationMicro: Long,
        uiTraceId: Long,
        stages: Map<String, Long>?,
    ) {
        // The stages map may be null and is forwarded as is. No validation of timestamps or
        // durations happens here.
        apmImplementation.reportScreenLoadingTiming(
            startTimeStampMicro,
            durationMicro,
            uiTraceId,
            stages,
        )
    }

    @JvmStatic
    fun _reportManualScreenLoadingCP(
        screenName: String,
        startTimeStampMicro: Long,
        durationMicro: Long,
        stages: Map<String, Long>?,
    ) {
        // This is the named variant: the screen is given by name instead of by a UI trace id, with
        // the same timing and stage arguments.
        apmImplementation.reportNamedScreenLoadingTiming(
            screenName,
            startTimeStampMicro,
            durationMicro,
            stages,
        )
    }

    @JvmStatic
    fun _endScreenLoadingCP(timeStampMicro: Long, uiTraceId: Long) {
        apmImplementation.reportScreenLoadingDuration(timeStampMicro, uiTraceId)
    }

    @JvmStatic
    fun _isFeatureEnabledCP(
        feature: String,
        apiName: String,
        callback: FeatureAvailabilityCallback,
    ) {
        // Callback overload: the result arrives through the callback, unlike the Boolean-returning
        // overload below, which answers synchronously.
        apmImplementation.checkFeatureAvailability(feature, apiName, callback)
    }

    @JvmStatic
    fun _isFeatureEnabledCP(feature: String, apiName: String): Boolean {
        return apmImplementation.isFeatureAvailable(feature, apiName)
    }

    @JvmStatic
    fun _getDeviceRefreshRateCP(window: Window, refreshRateCallback: RefreshRateCallback) {
        apmImplementation.fetchRefreshRate(window, refreshRateCallback)
    }

    @JvmStatic
    fun _getToleranceValueForScreenRenderingCP(callback: ToleranceValueCallback) {
        apmImplementation.fetchToleranceValue(callback)
    }

    @JvmStatic
    fun _registerNetworkLogSanitizer(sanitizer: AsyncSanitizer<NetworkLogSnapshot>?) {
        // The sanitizer reaches the facade only when isCrossPlatform() returns true, and a null
        // sanitizer is passed through. Otherwise a warning is logged and the sanitizer is
        // discarded, with no error to the caller.
        if (ApmUtils.isCrossPlatform()) {
            apmImplementation.addAsyncSanitizer(sanitizer)
        } else {
            APMLogger.logSDKWarning("sanitizer was not registered as it's not allowed to be registered from native app")
        }
    }
}
