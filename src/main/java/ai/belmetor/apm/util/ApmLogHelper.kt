package ai.belmetor.apm.util

import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.library.diagnostics.IBGDiagnostics

/**
 * Reports a non-fatal exception to [IBGDiagnostics] and logs it with the provided logger.
 *
 * @param logger The internal logger to use.
 * @param message The message to include in the log.
 * @param throwable The exception to log.
 */
internal fun logNonFatal(
    logger: InternalApmLogger,
    message: String,
    throwable: Throwable,
) {
    // The diagnostics report is sent before the log line, with the same message for both.
    IBGDiagnostics.reportNonFatal(throwable, message)
    logger.error(message, throwable)
}
