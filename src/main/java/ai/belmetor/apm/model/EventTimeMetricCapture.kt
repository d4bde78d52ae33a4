/*
 * Captures a monotonic nanosecond reading and a wall-clock millisecond timestamp together at
 * construction, or copies both from a TimeCapture. Getters convert these to other units, and the
 * duration methods subtract another capture's monotonic reading.
 */
package ai.belmetor.apm.model

import ai.belmetor.library.model.TimeCapture
import java.util.concurrent.TimeUnit

open class EventTimeMetricCapture private constructor(
    private val capturedNanoTime: Long = System.nanoTime(),
    private val capturedTimeStampMillis: Long = System.currentTimeMillis()
) {

    constructor() : this(System.nanoTime(), System.currentTimeMillis())

    open val nanoTime: Long
        get() = capturedNanoTime

    open val microTime: Long
        get() = capturedNanoTime / NANO_TO_MICRO

    open val timeStampMillis: Long
        get() = capturedTimeStampMillis

    /**
     * Only millisecond precision: 1500 ms becomes 1,500,000 µs, so the last three digits are
     * always zero.
     */
    open val timeStampMicro: Long
        get() = capturedTimeStampMillis * 1000L

    fun getDurationMillisStartingFrom(other: EventTimeMetricCapture): Long {
        return TimeUnit.NANOSECONDS.toMillis(
            getDurationNanoFrom(other)
        )
    }

    fun getDurationMicroStartingFrom(other: EventTimeMetricCapture): Long {
        return TimeUnit.NANOSECONDS.toMicros(
            getDurationNanoFrom(other)
        )
    }

    // Uses the captured values directly, not the overridable getters.
    fun getDurationNanoFrom(other: EventTimeMetricCapture): Long {
        // The result is positive when other was captured earlier; swapping the arguments flips the
        // sign.
        return capturedNanoTime - other.capturedNanoTime
    }

    companion object {
        fun from(capture: TimeCapture): EventTimeMetricCapture {
            return EventTimeMetricCapture(capture.getTimeNano(), capture.getTimeStampMs())
        }

        private const val NANO_TO_MICRO = 1000
    }
}
