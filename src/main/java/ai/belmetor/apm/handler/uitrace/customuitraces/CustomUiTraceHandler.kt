package ai.belmetor.apm.handler.uitrace.customuitraces

import ai.belmetor.apm.screenrendering.models.cp.BelmetorScreenRenderingData
import android.app.Activity
import android.os.Looper

/**
 * One custom UI trace at a time, started and ended by the app on the main thread; the
 * cross-platform layer ends it with its own rendering data.
 */
internal interface CustomUiTraceHandler {
    fun startTrace(name: String, activity: Activity, callingThread: Looper)
    fun getCurrentTrace(): Any?
    fun endTrace(activity: Activity, callingThread: Looper?, data: BelmetorScreenRenderingData?)
}
