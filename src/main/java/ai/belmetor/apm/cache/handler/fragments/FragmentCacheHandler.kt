package ai.belmetor.apm.cache.handler.fragments

import ai.belmetor.apm.fragment.FragmentSpan

/** The fragment spans table. */
interface FragmentCacheHandler {
    /** The new row id, or -1. */
    fun insert(span: FragmentSpan): Long
    fun getFragments(sessionId: String): List<FragmentSpan>
}
