package ai.belmetor.apm.compose.compose_spans.model.transform

import ai.belmetor.apm.constants.ErrorMessages
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.library.map.Mapper

/**
 * Null for a blank composable name; a name longer than [limit] is cut to it, with a log line.
 */
internal class ComposeSpanLimitingMapper(
    private val limit: Int,
    private val logger: InternalApmLogger,
) : Mapper<String, String?> {
    override fun map(from: String): String? {
        val name = from.trim()
        if (name.isEmpty()) {
            logger.logError(ErrorMessages.COMPOSABLE_NAME_EMPTY)
            return null
        }
        if (name.length <= limit) return name
        logger.logWarning(ErrorMessages.COMPOSABLE_NAME_INVALID_LENGTH.replace("\$s", name).replace("\$L", limit.toString()))
        return name.take(limit)
    }
}
