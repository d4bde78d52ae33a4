package ai.belmetor.apm.appflow.validate

import ai.belmetor.apm.appflow.log.FlowLogger.logFlowTruncated
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.sanitization.Sanitizer

/** Trims a flow name and cuts it to 150 characters, logging the cut. */
class LoggingSanitizer(private val logger: InternalApmLogger) : Sanitizer<String> {
    override fun sanitize(item: String): String = item.trim().let { name ->
        if (name.length <= MAX_NAME_LENGTH) name else name.take(MAX_NAME_LENGTH).also { logger.logFlowTruncated(name) }
    }

    private companion object {
        const val MAX_NAME_LENGTH = 150
    }
}
