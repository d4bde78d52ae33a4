package ai.belmetor.apm.handler.fragment

import ai.belmetor.apm.model.EventTimeMetricCapture

/** Turns each fragment's lifecycle events into one stored span. */
interface FragmentSpansHandler : FragmentHandler {
    fun onFragmentEvent(sessionId: String?, fragmentId: Int, fragmentName: String, eventName: String, time: EventTimeMetricCapture)
}
