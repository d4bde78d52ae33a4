package ai.belmetor.apm.webview.webview_trace.model.event

import ai.belmetor.apm.model.EmptyEventTimeMetricCapture
import ai.belmetor.apm.model.EventTimeMetricCapture

/**
 * An event of a web view capture. Types: 0 load url, 1 post url, 2 load data, 3 load data with
 * base url, 4 url loading override started, 5 navigation, 6 page started, 7 page finished,
 * 8 error, 9 HTTP error, 10 size, 11 vital. Size and vital events carry no time
 * ([isTimed] false). A final copy ([isFinal]) closes the current trace.
 */
internal open class TraceEvent(
    val type: Int,
    val eventTimeCapture: EventTimeMetricCapture,
    val isFinal: Boolean = false,
) {
    val isTimed: Boolean
        get() = eventTimeCapture !is EmptyEventTimeMetricCapture

    /** The same event, of the same class and data, with [isFinal] set as given. */
    open fun copyWith(isFinal: Boolean): TraceEvent = TraceEvent(type, eventTimeCapture, isFinal)
}

internal class NavigationEvent(
    val hasGesture: Boolean,
    val handled: Boolean,
    eventTimeCapture: EventTimeMetricCapture,
    isFinal: Boolean = false,
) : TraceEvent(5, eventTimeCapture, isFinal) {
    override fun copyWith(isFinal: Boolean) = NavigationEvent(hasGesture, handled, eventTimeCapture, isFinal)
}

internal class WebViewSizeEvent(val fullScreen: Boolean) : TraceEvent(10, EmptyEventTimeMetricCapture())

internal class WebViewVitalEvent(val key: String, val value: Double) : TraceEvent(11, EmptyEventTimeMetricCapture())
