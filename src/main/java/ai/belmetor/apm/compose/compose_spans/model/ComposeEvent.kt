/*
 * Models the phase callbacks of one composable as events that carry its id, screen name and time
 * capture. Each subclass fixes eventType to one of the six slots 0 to 5 that
 * ComposeSpanRecord.update writes into. DisposeEvent uses -1, which falls outside those slots, so
 * update ignores it. Only CompositionStartedEvent carries isNested.
 */
package ai.belmetor.apm.compose.compose_spans.model

import ai.belmetor.apm.model.EventTimeMetricCapture

/**
 * One phase event of a composable. [eventType] is the capture slot of the phase in
 * [ComposeSpanRecord] (composition, measuring and layout, rendering: start then end).
 */
sealed class ComposeEvent(
    val id: Int,
    val screenName: String,
    val timeMetricCapture: EventTimeMetricCapture,
    val eventType: Int,
) {
    class CompositionStartedEvent(id: Int, screenName: String, capture: EventTimeMetricCapture, val isNested: Boolean) :
        ComposeEvent(id, screenName, capture, 0)

    class CompositionEndedEvent(id: Int, screenName: String, capture: EventTimeMetricCapture) : ComposeEvent(id, screenName, capture, 1)

    class MeasuringStartedEvent(id: Int, screenName: String, capture: EventTimeMetricCapture) : ComposeEvent(id, screenName, capture, 2)

    class MeasuringEndedEvent(id: Int, screenName: String, capture: EventTimeMetricCapture) : ComposeEvent(id, screenName, capture, 3)

    class RenderingStartedEvent(id: Int, screenName: String, capture: EventTimeMetricCapture) : ComposeEvent(id, screenName, capture, 4)

    class RenderingEndedEvent(id: Int, screenName: String, capture: EventTimeMetricCapture) : ComposeEvent(id, screenName, capture, 5)

    class DisposeEvent(id: Int, screenName: String, capture: EventTimeMetricCapture) : ComposeEvent(id, screenName, capture, -1)
}
