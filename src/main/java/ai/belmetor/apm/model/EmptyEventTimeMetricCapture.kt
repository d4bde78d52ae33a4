/*
 * Every time getter returns zero, but the duration methods still use the real clock values
 * captured by the base constructor.
 */
package ai.belmetor.apm.model

class EmptyEventTimeMetricCapture : EventTimeMetricCapture() {
    override val nanoTime: Long
        get() = 0L

    override val microTime: Long
        get() = 0L

    override val timeStampMillis: Long
        get() = 0L

    override val timeStampMicro: Long
        get() = 0L

    companion object
}
