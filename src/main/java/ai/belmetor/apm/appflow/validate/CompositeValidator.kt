/*
 * Validates one attribute triple before it is sanitized, stopping at the first failing check and
 * logging only that one.
 */
package ai.belmetor.apm.appflow.validate

import ai.belmetor.apm.appflow.log.FlowLogger.logAttributeKeyEmpty
import ai.belmetor.apm.appflow.log.FlowLogger.logAttributeKeyTooLong
import ai.belmetor.apm.appflow.log.FlowLogger.logAttributeValueEmpty
import ai.belmetor.apm.appflow.log.FlowLogger.logAttributeValueTooLong
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.sanitization.SanitizationValidator

/**
 * An attribute (flow name, key, value): the name by [loggerValidator], then a key of 1 to 30 and
 * a value of 1 to 60 characters. A null value is valid: it removes the attribute.
 */
class CompositeValidator(
    private val loggerValidator: SanitizationValidator<String?>,
    private val logger: InternalApmLogger,
) : SanitizationValidator<Triple<String?, String?, String?>> {
    /**
     * Order matters: a null or blank key fails before any length check, and a null value is
     * accepted only after the key has passed.
     */
    override fun validate(item: Triple<String?, String?, String?>): Boolean {
        val (name, key, value) = item
        // Lengths are measured after trimming, so a 30-letter key padded with spaces still passes;
        // the logs receive the untrimmed key or value.
        val trimmedKey = key?.trim()
        val trimmedValue = value?.trim()
        return when {
            !loggerValidator.validate(name) -> false
            trimmedKey.isNullOrEmpty() -> false.also { logger.logAttributeKeyEmpty(name) }
            trimmedKey.length > MAX_KEY_LENGTH -> false.also { logger.logAttributeKeyTooLong(name, key) }
            trimmedValue == null -> true
            trimmedValue.isEmpty() -> false.also { logger.logAttributeValueEmpty(name, value) }
            trimmedValue.length > MAX_VALUE_LENGTH -> false.also { logger.logAttributeValueTooLong(name, value) }
            else -> true
        }
    }

    /**
     * Both limits are inclusive: a 60-character value passes and a 61-character one fails.
     */
    private companion object {
        const val MAX_KEY_LENGTH = 30
        const val MAX_VALUE_LENGTH = 60
    }
}
