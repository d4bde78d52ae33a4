package ai.belmetor.apm.screenrendering.handlers

import ai.belmetor.apm.uitrace.activitycallbacks.ActivityCallbacks

/**
 * Starts and stops frame capture from activity events.
 */
internal interface ScreenRenderingHandler : ActivityCallbacks
