package ai.belmetor.apm.appflow.usecases

import ai.belmetor.apm.appflow.handler.AppFlowHandler
import ai.belmetor.apm.appflow.log.FlowLogger.logFlowAlreadyStarted
import ai.belmetor.apm.appflow.model.FlowModel
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.TimedValue
import ai.belmetor.apm.sanitization.SanitizationValidator
import ai.belmetor.apm.sanitization.Sanitizer
import ai.belmetor.library.core.eventbus.AppStateEvent

/**
 * Starts the flow named by the [TimedValue] at its captured time. A running flow of the same name
 * is abandoned first. [appStateProvider] gives the app state: a flow started in the background
 * is marked so.
 */
class StartFlowUseCase(
    private val flowHandler: AppFlowHandler,
    private val logger: InternalApmLogger,
    private val validator: SanitizationValidator<Unit>,
    private val loggerValidator: SanitizationValidator<String?>,
    private val sanitizer: Sanitizer<String>,
    private val appStateProvider: DependencyProvider<AppStateEvent?>,
    private val gateUseCase: AppFlowUseCase,
) : AppFlowUseCase {
    override fun invoke(param: Any?): Boolean? {
        val event = param as? TimedValue ?: return null
        val name = validFlowName(event.value as? String, validator, loggerValidator, sanitizer) ?: return null
        if (gateUseCase(name) == true) {
            logger.logFlowAlreadyStarted(name)
            flowHandler.updateFlowValue(name, FlowModel.END_ABANDONED)
        }
        val started = flowHandler.startFlow(name, event.timeCapture.timeStampMicro, event.timeCapture.microTime, true)
        if (started == true && appStateProvider() is AppStateEvent.BackgroundAppStateEvent) {
            flowHandler.updateFlowState(FlowModel.STATE_BACKGROUND, null)
        }
        return started
    }
}
