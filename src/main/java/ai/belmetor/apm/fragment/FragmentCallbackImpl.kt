package ai.belmetor.apm.fragment

import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.handler.fragment.FragmentSpansHandler
import ai.belmetor.apm.handler.session.SessionHandler
import ai.belmetor.apm.model.EventTimeMetricCapture

/** Hands each event, with the current APM session, to the fragment spans handler when there is one. */
class FragmentCallbackImpl(
    private val handlerProvider: DependencyProvider<FragmentSpansHandler?>,
    private val sessionHandler: SessionHandler,
) : FragmentCallback {
    override fun onFragmentEvent(fragmentId: Int, fragmentName: String, eventName: String, time: EventTimeMetricCapture) {
        handlerProvider()?.onFragmentEvent(sessionHandler.getCurrentSession()?.id, fragmentId, fragmentName, eventName, time)
    }
}
