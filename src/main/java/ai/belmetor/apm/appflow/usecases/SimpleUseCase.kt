package ai.belmetor.apm.appflow.usecases

import ai.belmetor.apm.appflow.handler.AppFlowHandler

/** Drops the flows of the current app launch. */
class SimpleUseCase(private val flowHandler: AppFlowHandler) : AppFlowUseCase {
    override fun invoke(param: Any?) = flowHandler.clearFlowsForAppLaunch()
}
