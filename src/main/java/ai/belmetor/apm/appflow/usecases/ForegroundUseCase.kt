package ai.belmetor.apm.appflow.usecases

import ai.belmetor.apm.appflow.configuration.AppFlowConfiguration
import ai.belmetor.apm.appflow.handler.AppFlowHandler
import ai.belmetor.apm.appflow.model.FlowModel

/**
 * The app came back to the foreground: when the background stay outlasted the idle threshold, the
 * flows left running are ended as idle.
 */
class ForegroundUseCase(
    private val flowHandler: AppFlowHandler,
    private val configuration: AppFlowConfiguration,
) : AppFlowUseCase {
    override fun invoke(param: Any?): Boolean? {
        val since = BackgroundUseCase.backgroundSinceMicro ?: return null
        BackgroundUseCase.backgroundSinceMicro = null
        if (!configuration.enabled) return null
        return flowHandler.checkFlowDuration(since, System.currentTimeMillis() * 1000, FlowModel.END_IDLE)
    }
}
