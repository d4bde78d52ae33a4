/*
 * Ends a flow named by a TimedValue's value. The name must pass the gate and validator and is then
 * cut; gateUseCase decides whether such a flow exists, and only a true answer leads to
 * updateFlowEndTime at the time captured with the event.
 */
package ai.belmetor.apm.appflow.usecases

import ai.belmetor.apm.appflow.handler.AppFlowHandler
import ai.belmetor.apm.appflow.log.FlowLogger.logFlowEndNotFound
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.TimedValue
import ai.belmetor.apm.sanitization.SanitizationValidator
import ai.belmetor.apm.sanitization.Sanitizer

/** Ends the running flow named by the [TimedValue] at its captured time; an unknown name only warns. */
class EndFlowUseCase(
    private val flowHandler: AppFlowHandler,
    private val logger: InternalApmLogger,
    private val validator: SanitizationValidator<Unit>,
    private val loggerValidator: SanitizationValidator<String?>,
    private val sanitizer: Sanitizer<String>,
    private val gateUseCase: AppFlowUseCase,
) : AppFlowUseCase {
    override fun invoke(param: Any?): Boolean? {
        // Any param that is not a TimedValue gives null.
        val event = param as? TimedValue ?: return null
        val name = validFlowName(event.value as? String, validator, loggerValidator, sanitizer) ?: return null
        // A null or false answer from the gate both count as not found: a warning is logged and
        // false returned.
        if (gateUseCase(name) != true) {
            logger.logFlowEndNotFound(name)
            return false
        }
        // Null here means the handler found the feature disabled.
        return flowHandler.updateFlowEndTime(name, event.timeCapture.timeStampMicro)
    }
}
