/*
 * Checks and normalizes a custom span name before a span is created. Null or blank input is
 * rejected with an error log and a null result. Otherwise the name is trimmed, and a name longer
 * than the configured limit is logged and then cut to that limit.
 */
package ai.belmetor.apm.customspans.validation

import ai.belmetor.apm.customspans.configuration.CustomSpanConfigProvider
import ai.belmetor.apm.logger.internal.InternalApmLogger

internal class CustomSpanNameValidator(
    private val logger: InternalApmLogger,
    private val configProvider: CustomSpanConfigProvider,
) {
    fun validateAndTrimName(input: String?): String? {
        if (input.isNullOrBlank()) {
            logger.logError("custom span wasn't created. custom span name can't be empty or null.")
            return null
        }

        val trimmed = input.trim()
        if (trimmed.isEmpty()) {
            logger.logError("custom span wasn't created. custom span name can't be empty or null.")
            return null
        }

        val maxLength = configProvider.nameLengthLimit
        // With a limit of 5, "  abcdefg " trims to "abcdefg" and returns "abcde". A trimmed name
        // of exactly 5 characters comes back unchanged.
        if (trimmed.length > maxLength) {
            val message =
                "Custom Span %R was truncated as it was too long. Please limit trace names " +
                    "to $maxLength characters. please refer to the docs " +
                    "(https://docs.belmetor.ai/docs/android-app-custom-spans)"
            logger.logInfo(message.replace("%R", trimmed))
            return trimmed.take(maxLength)
        }
        return trimmed
    }
}
