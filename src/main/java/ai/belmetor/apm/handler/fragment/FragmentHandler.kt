package ai.belmetor.apm.handler.fragment

import ai.belmetor.apm.fragment.FragmentSpan

interface FragmentHandler {
    /** Drops the spans still running. */
    fun reset()

    fun getFragments(sessionId: String): List<FragmentSpan>
}
