package ai.belmetor.apm.v3_session_data_readiness

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.library.sessionV3.providers.FeatureSessionLazyDataProvider
import java.util.Collections
import java.util.LinkedHashMap
import java.util.WeakHashMap

// Responsibility: dispatch session-data readiness events to registered handlers
// and assemble the per-session results map.
internal class SessionDataReadinessProvider : FeatureSessionLazyDataProvider, SessionDataReadinessHandler {
    /**
     * Handlers are held weakly, so a handler with no other strong reference can be collected and
     * silently stop receiving events.
     */
    private val listeners: MutableSet<ReadinessListener> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    /** Notify every registered handler with the per-session readiness entries. */
    private fun dispatchToHandlers(sessions: Map<String, ReadinessEntry>) {
        // Iterating a synchronizedSet must hold its lock by hand; without it, a concurrent add or
        // remove can throw during the loop.
        synchronized(listeners) {
            listeners.forEach { it.onReadinessChanged(sessions) }
        }
    }

    /** Allows an external component to subscribe to session readiness events. */
    override fun addHandler(handler: ReadinessListener) {
        listeners.add(handler)
    }

    /** Allows an external component to unsubscribe from session readiness events. */
    override fun removeHandler(handler: ReadinessListener) {
        listeners.remove(handler)
    }

    /**
     * Builds a [ReadinessEntry] for every requested session, delivers it to all handlers, and
     * returns each entry's result keyed by session ID.
     */
    override fun isDataReady(sessionIds: List<String>): Map<String, Any> {
        // The map keeps the request order. Duplicate session IDs collapse into a single entry.
        val processingMap = LinkedHashMap<String, ReadinessEntry>(sessionIds.size.coerceAtLeast(16))
        sessionIds.forEach { sessionId -> processingMap[sessionId] = ReadinessEntry() }
        // Handlers fill in the entries here, so results must be read only after dispatch returns.
        dispatchToHandlers(processingMap)
        return LinkedHashMap<String, Any>(processingMap.size).apply {
            processingMap.forEach { (sessionId, entry) -> put(sessionId, entry.toResult()) }
        }
    }
}

/** The hub's handle on the readiness registry: the same listeners as its [SessionDataReadinessProvider]. */
internal class SessionDataReadinessHandlerImpl :
    SessionDataReadinessHandler by ApmServiceLocator.getSessionDataReadiness()
