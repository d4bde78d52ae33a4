/*
 * Passes each activity lifecycle event on to every registered ActivityCallbacks, and is itself an
 * ActivityCallbacks. Listeners live in a synchronized set backed by a WeakHashMap, so the
 * dispatcher holds them weakly: a listener that nothing else references can disappear without
 * removeCallback. Every dispatch holds the set's lock for the whole loop, so adds and removes from
 * other threads wait until it ends. Delivery order follows the hash map and is not the order of
 * registration.
 */
package ai.belmetor.apm.uitrace.activitycallbacks

import ai.belmetor.apm.model.EventTimeMetricCapture
import android.app.Activity
import android.os.Bundle
import java.util.Collections
import java.util.WeakHashMap

internal class ActivityCallbacksDispatcher : ActivityCallbacks {
    /**
     * Keys are compared with equals; the synchronized wrapper's own monitor is the lock the
     * dispatch methods take.
     */
    private val callbacks: MutableSet<ActivityCallbacks> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<ActivityCallbacks, Boolean>()))

    /**
     * Returns false if an equal callback is already present, so each callback gets each event
     * once.
     */
    fun addCallback(callback: ActivityCallbacks) = callbacks.add(callback)
    fun removeCallback(callback: ActivityCallbacks) = callbacks.remove(callback)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture, traceStartTime: Long) {
        // Iterating a synchronized set needs this manual lock; without it a concurrent add or
        // remove could throw ConcurrentModificationException mid-loop.
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityCreated(activity, savedInstanceState, timeMetric, traceStartTime)
            }
        }
    }

    /**
     * The saved state, timing capture and trace start time reach each listener unchanged.
     */
    override fun onActivityStarted(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture, traceStartTime: Long) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityStarted(activity, savedInstanceState, timeMetric, traceStartTime)
            }
        }
    }

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture, traceStartTime: Long) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPreCreated(activity, savedInstanceState, timeMetric, traceStartTime)
            }
        }
    }

    /**
     * Pre-destroy events carry no trace start time, only the activity and timing capture.
     */
    override fun onActivityPreDestroyed(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPreDestroyed(activity, timeMetric)
            }
        }
    }

    override fun onActivityResumed(activity: Activity, timeMetric: EventTimeMetricCapture, traceStartTime: Long) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityResumed(activity, timeMetric, traceStartTime)
            }
        }
    }

    /**
     * Same locked loop as onActivityResumed, sent as a separate event so listeners can tell the
     * two apart.
     */
    override fun onActivityPostResumed(activity: Activity, timeMetric: EventTimeMetricCapture, traceStartTime: Long) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPostResumed(activity, timeMetric, traceStartTime)
            }
        }
    }

    override fun onActivityStopped(activity: Activity, timeMetric: EventTimeMetricCapture, traceStartTime: Long) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityStopped(activity, timeMetric, traceStartTime)
            }
        }
    }

    /**
     * Restart events, like pre-destroy, pass no trace start time.
     */
    override fun onActivityRestarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityRestarted(activity, timeMetric)
            }
        }
    }

    override fun onActivityViewDrawn(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityViewDrawn(activity, timeMetric)
            }
        }
    }

    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPaused(activity, timeMetric)
            }
        }
    }

    /**
     * Focus changes carry no timing capture; only the activity and the focus flag are passed on.
     */
    override fun onActivityWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityWindowFocusChanged(activity, hasFocus)
            }
        }
    }

    /**
     * The outState bundle is passed as is, so any listener that writes into it affects what is
     * saved.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivitySaveInstanceState(activity, outState)
            }
        }
    }

    /**
     * Only the activity is passed on; listeners already dropped from the weak map are not called.
     */
    override fun onActivityDestroyed(activity: Activity) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityDestroyed(activity)
            }
        }
    }
}
