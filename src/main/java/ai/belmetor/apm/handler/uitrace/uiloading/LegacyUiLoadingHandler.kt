package ai.belmetor.apm.handler.uitrace.uiloading

/**
 * Below API 29 the Application reports neither pre-created nor post-resumed.
 */
class LegacyUiLoadingHandler : UiLoadingHandler {
    override fun isStageEnabled(stage: Int): Boolean =
        stage != UiLoadingMetricHandler.STAGE_PRE_CREATED && stage != UiLoadingMetricHandler.STAGE_FINAL
}
