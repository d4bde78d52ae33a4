package ai.belmetor.apm.appflow.usecases

import ai.belmetor.apm.appflow.handler.AppFlowHandler
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.library.core.eventbus.AppStateEvent

/**
 * Shared by start, end and set-attribute: whether a flow of the given name runs in this launch
 * (null while the feature is off).
 */
class GateUseCase(
    private val appStateProvider: DependencyProvider<AppStateEvent?>,
    private val flowHandler: AppFlowHandler,
) : AppFlowUseCase {
    override fun invoke(param: Any?): Boolean? =
        (param as? String)?.let(flowHandler::getFlowCountByName)?.let { it > 0 }
}
