package ai.belmetor.apm.compose.compose_spans.model

import ai.belmetor.apm.model.EventTimeMetricCapture

/**
 * An open compose span: one capture per phase slot until the span closes.
 */
internal class ComposeSpanRecord(
    val name: String,
    val isNestedSpan: Boolean,
    val compositionStartTimestamp: Long,
) {
    private val captures = arrayOfNulls<EventTimeMetricCapture>(6)

    fun update(eventType: Int, eventTimeMetricCapture: EventTimeMetricCapture) {
        if (eventType in captures.indices) captures[eventType] = eventTimeMetricCapture
    }

    fun captures(): Array<EventTimeMetricCapture?> = captures

    /** A span is kept only when at least one phase has both its start and its end. */
    fun isValid(): Boolean = (0..2).any { captures[2 * it] != null && captures[2 * it + 1] != null }

    fun isScreen(): Boolean = isNestedSpan

    fun startTimestampMicros(): Long = compositionStartTimestamp
}
