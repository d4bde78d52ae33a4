package ai.belmetor.apm.handler.uitrace.uiloading

import ai.belmetor.apm.cache.model.LaunchTiming
import ai.belmetor.apm.model.EventTimeMetricCapture

/**
 * Collects the lifecycle stage times of one screen and the app's end-of-loading capture into a
 * [LaunchTiming] (start in startTimeMicro, duration in durationMicro, stages in the tags,
 * microseconds).
 */
interface UiLoadingMetricHandler {
    fun addStage(stage: Int, timeMetric: EventTimeMetricCapture)
    fun isStageEnabled(stage: Int): Boolean
    fun addCapture(timeMetric: EventTimeMetricCapture)
    val launchTiming: LaunchTiming?

    companion object {
        const val STAGE_PRE_CREATED = 0
        const val STAGE_CREATED = 1
        const val STAGE_STARTED = 2
        const val STAGE_RESUMED = 3
        const val STAGE_FINAL = 9
    }
}
