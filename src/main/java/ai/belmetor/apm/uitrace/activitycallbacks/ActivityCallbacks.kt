/*
 * Declares the activity events, each with a time capture and most with a UI trace id, that screen
 * loading, screen rendering and UI trace handlers override as they need.
 */
package ai.belmetor.apm.uitrace.activitycallbacks

import ai.belmetor.apm.model.EventTimeMetricCapture
import android.app.Activity
import android.os.Bundle

/**
 * Activity lifecycle events with a time capture; [traceStartTime] is the id of the UI trace the
 * activity is in (it changes after each pause). Every event defaults to doing nothing.
 */
interface ActivityCallbacks {
    /**
     * The platform delivers pre-created events only from API 29, so on older devices the first
     * event a handler gets is onActivityCreated.
     */
    fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture, traceStartTime: Long) {}
    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture, traceStartTime: Long) {}
    /**
     * ActivityLifecycleAdapter always passes null here for savedInstanceState.
     */
    fun onActivityStarted(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture, traceStartTime: Long) {}
    fun onActivityResumed(activity: Activity, timeMetric: EventTimeMetricCapture, traceStartTime: Long) {}
    fun onActivityPostResumed(activity: Activity, timeMetric: EventTimeMetricCapture, traceStartTime: Long) {}
    /**
     * This event carries no trace id; ActivityLifecycleAdapter assigns the new one only after this
     * call returns.
     */
    fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {}
    fun onActivityStopped(activity: Activity, timeMetric: EventTimeMetricCapture, traceStartTime: Long) {}
    /**
     * ActivityLifecycleAdapter does not forward restarted, view-drawn or focus-changed events.
     */
    fun onActivityRestarted(activity: Activity, timeMetric: EventTimeMetricCapture) {}
    fun onActivityViewDrawn(activity: Activity, timeMetric: EventTimeMetricCapture) {}
    fun onActivityPreDestroyed(activity: Activity, timeMetric: EventTimeMetricCapture) {}
    fun onActivityWindowFocusChanged(activity: Activity, hasFocus: Boolean) {}
    fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    fun onActivityDestroyed(activity: Activity) {}
}
