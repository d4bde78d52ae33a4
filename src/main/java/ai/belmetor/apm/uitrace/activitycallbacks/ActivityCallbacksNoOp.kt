package ai.belmetor.apm.uitrace.activitycallbacks

/**
 * Receives every event and does nothing (devices below API 16).
 */
internal class ActivityCallbacksNoOp : ActivityCallbacks
