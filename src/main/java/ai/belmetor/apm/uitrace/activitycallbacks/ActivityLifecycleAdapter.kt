package ai.belmetor.apm.uitrace.activitycallbacks

import ai.belmetor.apm.model.EventTimeMetricCapture
import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.WeakHashMap
import kotlin.math.max

/**
 * Registered once on the Application; turns its callbacks into [ActivityCallbacks] events with a
 * time capture and the activity's UI trace id. An id is made when the activity is created and a
 * new one after each pause, so every visit of a screen is its own UI trace.
 */
internal class ActivityLifecycleAdapter(private val callbacks: ActivityCallbacks) : Application.ActivityLifecycleCallbacks {
    private val traceIds = WeakHashMap<Activity, Long>()

    private fun traceId(activity: Activity): Long = synchronized(traceIds) { traceIds.getOrPut(activity, ::nextId) }

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) =
        callbacks.onActivityPreCreated(activity, savedInstanceState, EventTimeMetricCapture(), traceId(activity))

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
        callbacks.onActivityCreated(activity, savedInstanceState, EventTimeMetricCapture(), traceId(activity))

    override fun onActivityStarted(activity: Activity) =
        callbacks.onActivityStarted(activity, null, EventTimeMetricCapture(), traceId(activity))

    override fun onActivityResumed(activity: Activity) =
        callbacks.onActivityResumed(activity, EventTimeMetricCapture(), traceId(activity))

    override fun onActivityPostResumed(activity: Activity) =
        callbacks.onActivityPostResumed(activity, EventTimeMetricCapture(), traceId(activity))

    override fun onActivityPaused(activity: Activity) {
        callbacks.onActivityPaused(activity, EventTimeMetricCapture())
        synchronized(traceIds) { traceIds[activity] = nextId() }
    }

    override fun onActivityStopped(activity: Activity) =
        callbacks.onActivityStopped(activity, EventTimeMetricCapture(), traceId(activity))

    override fun onActivityPreDestroyed(activity: Activity) =
        callbacks.onActivityPreDestroyed(activity, EventTimeMetricCapture())

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) =
        callbacks.onActivitySaveInstanceState(activity, outState)

    override fun onActivityDestroyed(activity: Activity) {
        callbacks.onActivityDestroyed(activity)
        synchronized(traceIds) { traceIds.remove(activity) }
    }

    companion object {
        private var lastId = 0L

        /** A new UI trace id: the start time in microseconds, made unique. */
        @Synchronized
        fun nextId(): Long {
            lastId = max(lastId + 1, System.currentTimeMillis() * 1000)
            return lastId
        }
    }
}
