/*
 * Fans compose events out from one object to any listeners registered with it. Each callback wraps
 * its arguments in a task that runs on a lazily created executor. That task calls the same method
 * on every listener the set holds when the task runs.
 */
package ai.belmetor.apm.compose

import ai.belmetor.apm.model.EventTimeMetricCapture
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor

/**
 * Where the compose instrumentation reports events. Each event is handed, in order, to every
 * registered listener on the executor of [ComposeEventDispatcherExecutor].
 */
object ComposeEventDispatcher : ComposeEventListener {
    /**
     * A copy-on-write set: adding the same listener twice keeps one entry, and a task iterates a
     * snapshot, so listeners can be added or removed while it runs.
     */
    private val listeners = CopyOnWriteArraySet<ComposeEventListener>()
    /**
     * Created on the first event that finds a listener, since dispatch schedules nothing before
     * then.
     */
    private val executor: Executor by lazy { ComposeEventDispatcherExecutor() }

    fun addListener(listener: ComposeEventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ComposeEventListener) {
        listeners.remove(listener)
    }

    private inline fun dispatch(crossinline event: ComposeEventListener.() -> Unit) {
        // With no listeners the event is dropped, not queued for listeners added later.
        if (listeners.isNotEmpty()) executor.execute { listeners.forEach { it.event() } }
    }

    override fun onCompositionStarted(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture, isNested: Boolean) =
        dispatch { onCompositionStarted(id, screenName, timeMetricCapture, isNested) }

    override fun onCompositionEnded(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture) =
        dispatch { onCompositionEnded(id, screenName, timeMetricCapture) }

    override fun onMeasuringAndLayoutStarted(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture) =
        dispatch { onMeasuringAndLayoutStarted(id, screenName, timeMetricCapture) }

    override fun onMeasuringAndLayoutEnded(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture) =
        dispatch { onMeasuringAndLayoutEnded(id, screenName, timeMetricCapture) }

    override fun onRenderingStarted(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture) =
        dispatch { onRenderingStarted(id, screenName, timeMetricCapture) }

    override fun onRenderingEnded(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture) =
        dispatch { onRenderingEnded(id, screenName, timeMetricCapture) }

    override fun onDispose(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture) =
        dispatch { onDispose(id, screenName, timeMetricCapture) }
}
