/*
 * Decides whether a trace attribute may be kept. sanitize trims the key and value in place on the
 * given object, then checks the key before the value against the configured length limits. The
 * first failing check logs one error through the internal logger, and the attribute is dropped as
 * null. Exceptions are reported and logged the same way.
 */
package ai.belmetor.apm.networkinterception.v2.attribute

import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage

internal class TraceAttributeSanitizer(
    private val logger: InternalApmLogger,
    private val maxKeyLength: Int,
    private val maxValueLength: Int,
) : Sanitizer<TraceAttribute> {

    /**
     * This changes the caller's object, so even a rejected attribute stays trimmed.
     */
    private fun trimAttribute(attribute: TraceAttribute): TraceAttribute {
        attribute.key = attribute.key?.trim()
        attribute.value = attribute.value?.trim()
        return attribute
    }

    /**
     * The check short-circuits: with a bad key the value is never checked, so only one message is
     * logged.
     */
    private fun isValid(attribute: TraceAttribute): Boolean =
        attribute.isKeyValid() && attribute.isValueValid()

    private fun TraceAttribute.isKeyValid(): Boolean = when {
        key.isNullOrEmpty() -> {
            reportNullKey()
            false
        }

        // Length is counted after trimming, so with maxKeyLength 30 a 31-character key fails here.
        key!!.length > maxKeyLength -> {
            reportKeyTooLong(key!!)
            false
        }

        else -> true
    }

    // A missing value is allowed; only empty or too long values are rejected.
    private fun TraceAttribute.isValueValid(): Boolean = when {
        value == null -> true

        // A value made only of spaces trims to an empty string and is rejected here.
        value!!.isEmpty() -> {
            reportEmptyValue()
            false
        }

        value!!.length > maxValueLength -> {
            reportValueTooLong()
            false
        }

        else -> true
    }

    private fun TraceAttribute.reportValueTooLong() {
        logger.e(
            "Trace attribute \"\$s1\" wasn't added to \"\$s2\" as its value was too long. Please limit trace attribute values to 60 characters.".replace(
                "\$s1", this.key ?: ""
            ).replace("\$s2", this.name)
        )
    }

    private fun TraceAttribute.reportEmptyValue() {
        logger.e(
            "Trace attribute \"\$s1\" wasn't added to \"\$s2\". Trace attribute value can't be empty string.".replace(
                "\$s1", this.key ?: ""
            ).replace("\$s2", this.name)
        )
    }

    private fun TraceAttribute.reportNullKey() {
        logger.e(
            "Trace attribute wasn't added to \"\$s\". Trace attribute key can't be null or empty string.".replace(
                "\$s", this.name
            )
        )
    }

    private fun TraceAttribute.reportKeyTooLong(key: String) {
        logger.e(
            "Trace attribute \"\$s1\" wasn't added to \"\$s2\" as it was too long. Please limit attribute key names to 30 characters.".replace(
                "\$s1", key
            ).replace("\$s2", this.name)
        )
    }

    // Returns the trimmed attribute, or null when it is invalid or sanitizing fails.
    override fun sanitize(item: TraceAttribute): TraceAttribute? {
        // The returned object is the same instance that was passed in, not a copy.
        val result = runCatching {
            trimAttribute(item).takeIf {
                isValid(it)
            }
        }
        result.exceptionOrNull()?.let { error ->
            val message = constructErrorMessage(null, error)
            InstabugCore.reportError(error, message)
            BelmetorSDKLogger.e("BELMETOR-APM", message, error)
        }
        return result.getOrNull()
    }
}
