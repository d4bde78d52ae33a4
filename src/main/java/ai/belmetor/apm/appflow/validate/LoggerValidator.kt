package ai.belmetor.apm.appflow.validate

import ai.belmetor.apm.appflow.log.FlowLogger.logFlowNameEmpty
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.sanitization.SanitizationValidator

/** A flow name must not be null or blank. */
class LoggerValidator(private val logger: InternalApmLogger) : SanitizationValidator<String?> {
    override fun validate(item: String?): Boolean = !item.isNullOrBlank() || false.also { logger.logFlowNameEmpty() }
}
