package ai.belmetor.apm.uitrace.activitycallbacks

/**
 * Activity events for custom UI traces.
 */
interface ActivityCallbacksHandler : ActivityCallbacks
