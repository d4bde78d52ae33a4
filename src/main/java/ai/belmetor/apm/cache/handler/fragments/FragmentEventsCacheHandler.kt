package ai.belmetor.apm.cache.handler.fragments

import ai.belmetor.apm.fragment.FragmentSpanEvent

/** The fragment span events table, rows linked to their span's row. */
interface FragmentEventsCacheHandler {
    fun insert(fragmentId: Long, events: List<FragmentSpanEvent>)
    fun getEvents(fragmentId: Long): List<FragmentSpanEvent>
}
