/*
 * Moves per-frame results from a frame-metrics collector into a screen-rendering wrapper's
 * aggregated data. startCollection stores a listener on the wrapper and registers it with the
 * collector for the wrapper's window. stopCollection sets the duration once and removes that same
 * stored listener. If the window reference yields null, no registration or removal takes place.
 * Failures are logged and not rethrown.
 */
package ai.belmetor.apm.screenrendering.handlers

import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.screenrendering.collectors.FrameMetricsCollector
import ai.belmetor.apm.screenrendering.listeners.FrameDataListener
import ai.belmetor.apm.screenrendering.models.CalculatedFrame
import ai.belmetor.apm.screenrendering.models.ScreenRenderingWrapper
import ai.belmetor.apm.util.ApmLogHelper

/**
 * frame "Consumer" gets the frame data calculated from the collector for each frame.
 * It records it in the model it is responsible for
 */
internal class ScreenRenderingAggregator(
    private val collector: FrameMetricsCollector,
    private val apmLogger: InternalApmLogger,
) {
    /**
     * Frozen takes priority, so a frame flagged both frozen and slow is counted only as frozen,
     * and a frame that is neither is dropped.
     */
    private fun recordFrame(
        screenRenderingWrapper: ScreenRenderingWrapper,
        frameData: CalculatedFrame,
    ) {
        if (frameData.isFrozen) {
            screenRenderingWrapper.aggregatedData.frozenFrames.add(frameData.jankFrame)
            // For example, frozen frames lasting 800 and 1200 leave a total of 2000 in the same
            // unit as the frame duration.
            screenRenderingWrapper.aggregatedData.frozenFramesTotalDuration += frameData.jankFrame.duration
        } else if (frameData.isSlow) {
            screenRenderingWrapper.aggregatedData.slowFrames.add(frameData.jankFrame)
            screenRenderingWrapper.aggregatedData.slowFramesTotalDuration += frameData.jankFrame.duration
        }
    }

    fun startCollection(screenRenderingWrapper: ScreenRenderingWrapper) {
        try {
            // The listener is kept on the wrapper so that stopCollection can pass the same
            // instance to removeListener.
            screenRenderingWrapper.frameDataListener = FrameDataListener { frameData ->
                recordFrame(
                    screenRenderingWrapper,
                    frameData,
                )
            }
            // If the window has already been released, the listener is still stored but never
            // receives frames.
            screenRenderingWrapper.window.get()?.let {
                collector.addListener(it, screenRenderingWrapper.frameDataListener)
            }
        } catch (t: Throwable) {
            ApmLogHelper.log(
                apmLogger,
                "error while starting screen rendering collection in Aggregator",
                t,
            )
        }
    }

    fun stopCollection(
        screenRenderingWrapper: ScreenRenderingWrapper,
        endTime: Long,
        endTimeInMicros: Long?,
    ) {
        try {
            // Only calculate the duration for the first stop
            if (screenRenderingWrapper.aggregatedData.duration == null) {
                // Microseconds are preferred when given: an end of 5_000_000 and a start of
                // 3_000_000 set a duration of 2_000_000; otherwise endTime minus startTimeStamp is
                // used.
                if (endTimeInMicros != null) {
                    screenRenderingWrapper.aggregatedData.duration =
                        endTimeInMicros - screenRenderingWrapper.aggregatedData.startTimeInMicros
                } else {
                    screenRenderingWrapper.aggregatedData.duration = endTime - screenRenderingWrapper.aggregatedData.startTimeStamp
                }
            }
            // Removal is attempted on every stop, even when the duration was already set by an
            // earlier one.
            screenRenderingWrapper.window.get()?.let {
                collector.removeListener(it, screenRenderingWrapper.frameDataListener)
            }
        } catch (t: Throwable) {
            ApmLogHelper.log(
                apmLogger,
                "error while stopping screen rendering collection in Aggregator",
                t,
            )
        }
    }
}
