package ai.belmetor.apm.handler.uitrace.uiloading

/**
 * Says which screen loading stages the device reports.
 */
interface UiLoadingHandler {
    fun isStageEnabled(stage: Int): Boolean
}
