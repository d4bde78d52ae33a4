/*
 * Builds fragment spans from lifecycle events that arrive keyed by the fragment's identity hash.
 * When the resume arrives, the collected events become the span's events, and each event's
 * duration is measured to the next event's capture. The span goes into the fragment cache, and its
 * events are stored under the row id that insert returns.
 */
package ai.belmetor.apm.handler.fragment

import ai.belmetor.apm.cache.handler.fragments.FragmentCacheHandler
import ai.belmetor.apm.cache.handler.fragments.FragmentEventsCacheHandler
import ai.belmetor.apm.cache.handler.session.SessionCacheHandler
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.fragment.FragmentSpan
import ai.belmetor.apm.fragment.FragmentSpanEvent
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.EventTimeMetricCapture

/**
 * A span starts at a fragment's pre-attach and ends at its resume, when it is stored with its
 * events under the session current then; a fragment detached before resuming leaves no span.
 */
class FragmentSpansHandlerImpl(
    private val cache: FragmentCacheHandler,
    private val eventsCache: FragmentEventsCacheHandler,
    private val sessionsCache: SessionCacheHandler,
    private val settings: ApmSettings,
    private val logger: InternalApmLogger,
) : FragmentSpansHandler {

    /**
     * Holds an entry only between a fragment's pre-attach and its resume or detach; events that
     * arrive outside that window are dropped by the lookup below.
     */
    private val running = HashMap<Int, MutableList<Pair<String, EventTimeMetricCapture>>>()

    @Synchronized
    override fun onFragmentEvent(sessionId: String?, fragmentId: Int, fragmentName: String, eventName: String, time: EventTimeMetricCapture) {
        // A repeated pre-attach for the same id starts a fresh list, discarding the earlier
        // unfinished one.
        if (eventName == FIRST_EVENT) running[fragmentId] = mutableListOf()
        val events = running[fragmentId] ?: return
        events += eventName to time
        when (eventName) {
            DETACHED -> running.remove(fragmentId)
            LAST_EVENT -> {
                running.remove(fragmentId)
                // The entry is removed even when the SDK flag is off, so nothing is stored then.
                // The last event has no successor, so its duration is measured from its own
                // capture to itself.
                if (settings.isFragmentSpansSdkEnabled) save(FragmentSpan(fragmentName, events.first().second.timeStampMicro, time.getDurationMicroStartingFrom(events.first().second), sessionId,
                    events.mapIndexed { i, (name, start) -> FragmentSpanEvent(name, start.timeStampMicro, (events.getOrNull(i + 1)?.second ?: start).getDurationMicroStartingFrom(start)) }))
            }
        }
    }

    private fun save(span: FragmentSpan) {
        val id = cache.insert(span)
        // With no row id the events cannot be linked to a span, so none are stored.
        if (id == -1L) return logger.logError("Fragment span of ${span.name} wasn't saved")
        eventsCache.insert(id, span.events)
    }

    /**
     * Synchronized with onFragmentEvent, so clearing cannot interleave with an update to a list.
     */
    @Synchronized
    override fun reset() = running.clear()

    /**
     * Each span's events are loaded by its row id and set on a copy of the span.
     */
    override fun getFragments(sessionId: String): List<FragmentSpan> =
        cache.getFragments(sessionId).map { it.copy(events = eventsCache.getEvents(it.id)) }

    private companion object {
        const val FIRST_EVENT = "onFragmentPreAttached"
        const val LAST_EVENT = "onFragmentResumed"
        const val DETACHED = "onFragmentDetached"
    }
}
