/*
 * Sends each handled throwable to the APM logger as an error, with its message or, when that is
 * null, its toString.
 */
package ai.belmetor.apm.util.logging

import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.library.internal.utils.stability.handler.penalty.PenaltyHandler

/** Logs the exceptions an ExceptionHandler catches. */
class LoggerPenalty(private val logger: InternalApmLogger) : PenaltyHandler {
    override fun handle(throwable: Throwable) = logger.logError(throwable.message ?: throwable.toString(), throwable)
}
