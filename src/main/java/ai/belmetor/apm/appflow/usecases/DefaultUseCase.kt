package ai.belmetor.apm.appflow.usecases

import ai.belmetor.apm.appflow.handler.AppFlowHandler

/** Drops every stored flow: the cleanup once the feature is off. */
class DefaultUseCase(private val flowHandler: AppFlowHandler) : AppFlowUseCase {
    override fun invoke(param: Any?) = flowHandler.clear()
}
