package ai.belmetor.apm.handler.uitrace.uiloading

/**
 * API 29 and up: the Application reports pre-created and post-resumed too, so every stage is known.
 */
class ModernUiLoadingHandler : UiLoadingHandler {
    override fun isStageEnabled(stage: Int): Boolean = true
}
