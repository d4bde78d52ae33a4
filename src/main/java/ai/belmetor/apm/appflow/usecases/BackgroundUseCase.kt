package ai.belmetor.apm.appflow.usecases

import ai.belmetor.apm.appflow.configuration.AppFlowConfiguration
import ai.belmetor.apm.appflow.handler.AppFlowHandler
import ai.belmetor.apm.appflow.model.FlowModel

/** The app went to the background: notes when, and marks the running flows as backgrounded. */
class BackgroundUseCase(
    private val flowHandler: AppFlowHandler,
    private val config: AppFlowConfiguration,
) : AppFlowUseCase {
    override fun invoke(param: Any?): Boolean? {
        if (!config.enabled) return null
        backgroundSinceMicro = System.currentTimeMillis() * 1000
        return flowHandler.updateFlowState(FlowModel.STATE_BACKGROUND, null)
    }

    companion object {
        /** When the app last went to the background, in wall-clock microseconds; the foreground use case takes it. */
        @Volatile
        internal var backgroundSinceMicro: Long? = null
    }
}
