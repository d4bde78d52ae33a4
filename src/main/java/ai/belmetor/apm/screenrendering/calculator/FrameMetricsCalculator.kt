package ai.belmetor.apm.screenrendering.calculator

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.logger.APMLogger
import ai.belmetor.apm.screenrendering.models.CalculatedFrame
import ai.belmetor.apm.screenrendering.models.JankFrame
import ai.belmetor.apm.screenrendering.utils.RefreshRateProvider
import ai.belmetor.library.util.threading.PoolProvider
import android.os.Build
import android.view.Choreographer
import android.view.FrameMetrics
import android.view.Window
import java.lang.reflect.Field
import java.util.concurrent.TimeUnit
import kotlin.math.max

internal class FrameMetricsCalculator(private val apmConfigurationProvider: ApmSettings) {

    /**
     * Written on the main thread and read from whichever thread calculates frames.
     */
    @Volatile
    private var choreographer: Choreographer? = null
    /**
     * 1,000,000 µs. Dividing it by the refresh rate gives one frame period.
     */
    private val microsPerSecond: Long =
        TimeUnit.SECONDS.toMicros(1L) // The base duration interval in microseconds.
    private var nextAvailableTime: Long = 0L
    private var lastStartTime: Long = 0L
    private var lastFrameTimeField: Field? = null

    init {
        // Choreographer.getInstance() returns the instance of the calling Looper thread, so it is
        // fetched on the main thread. Until that task runs, choreographer is null and the
        // reflection fallback returns -1.
        PoolProvider.postMainThreadTask {
            choreographer = Choreographer.getInstance()
        }
        try {
            // If the hidden field is absent, lastFrameTimeField stays null and start times below
            // API 26 fall back to the estimate from now.
            val lastFrameTimeNanosField =
                Choreographer::class.java.getDeclaredField("mLastFrameTimeNanos")
            lastFrameTimeNanosField.isAccessible = true
            lastFrameTimeField = lastFrameTimeNanosField
        } catch (e: NoSuchFieldException) {
            APMLogger.logSDKError("Unable to get the frame timestamp from the choreographer", e)
        }
    }

    /**
     * Computes frame jank classification and timing metrics for a single frame report, returning
     * a [CalculatedFrame] describing the frame's start time, duration, and whether it is "slow"
     * or "frozen".
     *
     * The algorithm works as follows:
     * 1. Determine the display refresh rate from [window] and compute the expected frame duration as
     * `microsPerSecond / refreshRate + screenRenderingTolerance` (in microseconds).
     * 2. Sum the six [FrameMetrics] durations (unknown delay, input handling, animation,
     * layout/measure, draw, sync) to get the total frame render time in nanoseconds, then convert
     * it to microseconds.
     * 3. Resolve the frame start time:
     * - On API 26+, read [FrameMetrics.INTENDED_VSYNC_TIMESTAMP] (nanoseconds, monotonic clock).
     * Treat a negative value as "timestamp unavailable."
     * - On API 25 and below, read the hidden `mLastFrameTimeNanos` field from the
     * [Choreographer] instance via reflection as an approximation.
     * - If the timestamp is unavailable, fall back to estimating the start time as
     * `now - totalRenderTimeNanos`.
     * - The start time is then clamped so it does not overlap with the previous frame's
     * end (tracked via [nextAvailableTime] / [lastStartTime]).
     * 4. Classify the frame as slow (`renderDuration > expectedFrameDuration`) and
     * frozen (`renderDuration >= FROZEN_FRAME_TIME_THRESHOLD_MICROS` and slow).
     * 5. Convert the nanosecond start time to system (epoch) time in microseconds by subtracting
     * the elapsed monotonic time from the current epoch time, at millisecond resolution.
     *
     * @param window the [Window] used to get the refresh rate.
     * @param frameMetrics the [FrameMetrics] metrics for the frame being measured, used to read
     * individual render-phase durations.
     * @return a [CalculatedFrame] object
     */
    fun calculateFrameRendering(window: Window, frameMetrics: FrameMetrics): CalculatedFrame {
        // Sampled once at entry, so the fallback start time is taken relative to when this report
        // was handled.
        val currentNanoTime = System.nanoTime()

        val refreshRate = RefreshRateProvider.getRefreshRate(window)
        val tolerance = apmConfigurationProvider.getScreenRenderingTolerance()
        // Expected frame duration in microseconds, shifted by the configured delay.
        val expectedFrameDuration: Long = (microsPerSecond / refreshRate).toLong() + tolerance

        val totalRenderTimeNanos = frameMetrics.sumFrameDurations()
        val renderDurationMicros = TimeUnit.NANOSECONDS.toMicros(totalRenderTimeNanos)

        val rawStartTime = frameMetrics.getFrameStartTime()
        val startTimeEstimate: Long =
            if (rawStartTime >= 0) {
                rawStartTime
            } else {
                currentNanoTime - totalRenderTimeNanos
            }

        // The lock keeps the read and update of nextAvailableTime atomic across callers, so
        // reported frames never overlap. Example: a frame starting at 1,000,000 ns that renders
        // for 16,000,000 ns sets nextAvailableTime to 17,000,000. A next estimate of 10,000,000 ns
        // is then moved to 17,000,000.
        val startTimeNanos = synchronized(this) {
            val startTime = max(startTimeEstimate, nextAvailableTime)
            lastStartTime = startTime
            nextAvailableTime = startTime + totalRenderTimeNanos
            startTime
        }

        val isSlow = renderDurationMicros.isLateFrame(expectedFrameDuration)
        // Frozen requires slow first. If the expected duration ever reaches 700,000 µs or more, a
        // 700,000 µs frame is not frozen.
        val isFrozen = isSlow && renderDurationMicros.isFrozenDuration()

        val startTime = startTimeNanos.toSystemTimeMicros()
        val jankFrame = JankFrame(startTime, renderDurationMicros)

        return CalculatedFrame(jankFrame, isSlow, isFrozen)
    }

    private fun Long.isFrozenDuration(): Boolean {
        return this >= FROZEN_FRAME_TIME_THRESHOLD_MICROS
    }

    private fun Long.isLateFrame(expectedFrameDuration: Long): Boolean = this > expectedFrameDuration

    /**
     * On API Level 26 and up, we can get the frame start time directly from the
     * [FrameMetrics]. Otherwise, on API levels 24-25, we read the last frame time from the
     * [Choreographer].
     *
     * @return the time in nanoseconds of the frame start, or -1 if the frame start time cannot be
     * obtained.
     */
    private fun FrameMetrics.getFrameStartTime(): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getMetric(FrameMetrics.INTENDED_VSYNC_TIMESTAMP)
        } else {
            getChoreographerFrameTime()
        }
    }

    /**
     * Reads the last frame time from the [Choreographer] instance via reflection. This can be
     * used as an alternative to [FrameMetrics] on API levels 24 and 25.
     *
     * @return the frame time in nanoseconds, or -1 if it cannot be read.
     */
    private fun getChoreographerFrameTime(): Long {
        val actualChoreographer = choreographer
        if (actualChoreographer == null) return -1L

        val field = lastFrameTimeField
        if (field == null) return -1L
        val frameTime = try {
            // The boxed field value is cast safely. Anything other than a Long becomes -1.
            field.get(actualChoreographer) as? Long
        } catch (e: IllegalAccessException) {
            null
        }
        return frameTime ?: -1L
    }

    /**
     * Converts this nanosecond-based monotonic timestamp to the epoch time, in microseconds,
     * at which it occurred.
     *
     * Algorithm:
     * 1. Compute the elapsed monotonic time since this timestamp:
     * `System.nanoTime() - this`, converted to milliseconds.
     * 2. Subtract that elapsed time from the current epoch timestamp to rewind to the moment the
     * monotonic clock read this timestamp.
     * 3. Convert the resulting millisecond value to microseconds.
     *
     * This re-anchors frame start times, which are expressed relative to an arbitrary monotonic
     * clock origin, to the wall-clock epoch so they can be stored as absolute timestamps.
     *
     * Note: millisecond resolution is used as an intermediary, so sub-millisecond precision is
     * discarded.
     */
    private fun Long.toSystemTimeMicros(): Long {
        // Example: if 5,000,000 ns have passed and the wall clock reads 10,000 ms, the result is
        // 9,995 ms, or 9,995,000 µs.
        val millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this)
        return TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis() - millis)
    }

    /**
     * Sums the durations of the six [FrameMetrics] phases from
     * [FrameMetrics.UNKNOWN_DELAY_DURATION] through [FrameMetrics.SYNC_DURATION]
     * (unknown delay, input handling, animation, layout/measure, draw and sync), in nanoseconds.
     */
    private fun FrameMetrics.sumFrameDurations(): Long {
        return getMetric(FrameMetrics.UNKNOWN_DELAY_DURATION) +
            getMetric(FrameMetrics.INPUT_HANDLING_DURATION) +
            getMetric(FrameMetrics.ANIMATION_DURATION) +
            getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION) +
            getMetric(FrameMetrics.DRAW_DURATION) +
            getMetric(FrameMetrics.SYNC_DURATION)
    }

    companion object {
        internal const val FROZEN_FRAME_TIME_THRESHOLD_MICROS = 700_000L
    }
}
