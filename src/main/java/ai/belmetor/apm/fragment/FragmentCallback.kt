package ai.belmetor.apm.fragment

import ai.belmetor.apm.model.EventTimeMetricCapture

/** Receives each fragment lifecycle event, on the fragment event executor. */
interface FragmentCallback {
    fun onFragmentEvent(fragmentId: Int, fragmentName: String, eventName: String, time: EventTimeMetricCapture)
}
