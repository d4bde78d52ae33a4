/*
 * Gathers one screen visit's lifecycle timestamps and an optional end capture, then computes a
 * fresh LaunchTiming on each read of launchTiming. addStage keeps a stage only when the
 * UiLoadingHandler reports it for the device. On devices where pre-created and final are off, the
 * timing therefore falls back to created as the start and resumed as the end.
 */
package ai.belmetor.apm.handler.uitrace.uiloading

import ai.belmetor.apm.cache.model.LaunchTiming
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandler.Companion.STAGE_CREATED
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandler.Companion.STAGE_FINAL
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandler.Companion.STAGE_PRE_CREATED
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandler.Companion.STAGE_RESUMED
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandler.Companion.STAGE_STARTED
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.EventTimeMetricCapture

/**
 * The screen loads from pre-created to the final stage (post-resumed, else resumed); onCreate,
 * onStart and onResume are tagged `ac_on_c_mus`, `ac_on_st_mus`, `ac_on_r_mus` with their starts
 * in `*_st`. An end capture adds `esl_mus_st` (the end of that loading) and `esl_mus` (the time
 * from there to the capture) and stretches the duration to the capture.
 */
class UiLoadingMetricHandlerImpl(
    private val uiLoadingHandler: UiLoadingHandler,
    private val logger: InternalApmLogger,
) : UiLoadingMetricHandler {
    /**
     * Maps a stage number to its capture. Adding the same stage again overwrites the earlier
     * capture.
     */
    private val stages = HashMap<Int, EventTimeMetricCapture>()
    /**
     * Only the first end capture is kept, and later calls only warn.
     */
    private var endCapture: EventTimeMetricCapture? = null

    override fun addStage(stage: Int, timeMetric: EventTimeMetricCapture) {
        if (isStageEnabled(stage)) stages[stage] = timeMetric
    }

    override fun isStageEnabled(stage: Int): Boolean = uiLoadingHandler.isStageEnabled(stage)

    override fun addCapture(timeMetric: EventTimeMetricCapture) {
        if (endCapture != null) logger.logWarning("endScreenLoading has already been called for the current screen visit.")
        else endCapture = timeMetric
    }

    override val launchTiming: LaunchTiming?
        get() {
            // With no start stage or no end stage there is no timing. Example: created at
            // monotonic 1000 µs and resumed at 5000 µs, with no others, gives a duration of 4000.
            val start = stages[STAGE_PRE_CREATED] ?: stages[STAGE_CREATED] ?: return null
            val end = stages[STAGE_FINAL] ?: stages[STAGE_RESUMED] ?: return null
            return LaunchTiming().apply {
                startTimeMicro = start.timeStampMicro
                durationMicro = end.microTime - start.microTime
                addStageTags("ac_on_c_mus", STAGE_PRE_CREATED, STAGE_CREATED)
                addStageTags("ac_on_st_mus", STAGE_CREATED, STAGE_STARTED)
                addStageTags("ac_on_r_mus", STAGE_STARTED, STAGE_RESUMED)
                endCapture?.let {
                    val loadingEnd = startTimeMicro + durationMicro
                    // Continuing the example with an end capture at 9000 µs: loadingEnd is start +
                    // 4000, the duration grows to 8000, and esl_mus is 8000 − 4000 = 4000, the
                    // time past the loading end.
                    durationMicro = it.microTime - start.microTime
                    addTag("esl_mus_st", loadingEnd)
                    addTag("esl_mus", startTimeMicro + durationMicro - loadingEnd)
                }
            }
        }

    /**
     * Adds a tag pair only when both stages exist. The _st tag is the wall time of the first
     * stage, and the plain tag is the monotonic gap between the two stages.
     */
    private fun LaunchTiming.addStageTags(tag: String, from: Int, to: Int) {
        val start = stages[from] ?: return
        val end = stages[to] ?: return
        addTag("${tag}_st", start.timeStampMicro)
        addTag(tag, end.microTime - start.microTime)
    }
}
