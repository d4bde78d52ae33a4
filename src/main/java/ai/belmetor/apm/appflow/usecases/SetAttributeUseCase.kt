package ai.belmetor.apm.appflow.usecases

import ai.belmetor.apm.appflow.configuration.AppFlowConfiguration
import ai.belmetor.apm.appflow.handler.AppFlowHandler
import ai.belmetor.apm.appflow.log.FlowLogger.logFlowAttributeNoFlow
import ai.belmetor.apm.appflow.log.FlowLogger.logMaxAttributesReached
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.TimedValue
import ai.belmetor.apm.sanitization.SanitizationValidator
import ai.belmetor.apm.sanitization.Sanitizer

/**
 * Sets the attribute a [TimedValue] of (flow name, key, value) carries on that running flow: a
 * null value removes the key, a known key is replaced, a new key is added while the flow has
 * fewer than the configured number of attributes.
 */
class SetAttributeUseCase(
    private val flowHandler: AppFlowHandler,
    private val logger: InternalApmLogger,
    private val sanitationValidator: SanitizationValidator<Unit>,
    private val validator: SanitizationValidator<Triple<String?, String?, String?>>,
    private val sanitizer: Sanitizer<Triple<String?, String?, String?>>,
    private val configuration: AppFlowConfiguration,
    private val gateUseCase: AppFlowUseCase,
) : AppFlowUseCase {
    override fun invoke(param: Any?): Boolean? {
        val triple = (param as? TimedValue)?.value as? Triple<*, *, *> ?: return null
        val attribute = Triple(triple.first as? String, triple.second as? String, triple.third as? String)
        if (!sanitationValidator.validate(Unit) || !validator.validate(attribute)) return null
        val (name, key, value) = sanitizer.sanitize(attribute) ?: return null
        if (name == null || key == null) return null
        if (gateUseCase(name) != true) {
            logger.logFlowAttributeNoFlow(name)
            return false
        }
        if (value == null) return flowHandler.removeFlowAttribute(name, key)
        if (flowHandler.updateFlowAttribute(name, key, value) == true) return true
        val limit = configuration.attributesStoreLimit
        if ((flowHandler.getFlowAttributeCount(name) ?: return null) >= limit) {
            logger.logMaxAttributesReached(name, key, limit)
            return false
        }
        return flowHandler.addFlowAttribute(name, key, value)
    }
}
