/*
 * Pairs a value, which may be null, with a time capture that defaults to the moment of
 * construction.
 */
package ai.belmetor.apm.model

class TimedValue @JvmOverloads constructor(
    val value: Any?,
    val timeCapture: EventTimeMetricCapture = EventTimeMetricCapture()
)
