package ai.belmetor.apm.util

import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.library.diagnostics.IBGDiagnostics

object ApmLogHelper {
    /**
     * Reports a non-fatal exception to [IBGDiagnostics] and logs it with the provided logger.
     *
     * @param logger The internal logger to use.
     * @param message The message to include in the log.
     * @param throwable The exception to log.
     */
    @JvmStatic
    fun reportError(
        logger: InternalApmLogger,
        message: String,
        throwable: Throwable,
    ) {
        // The diagnostics report is sent before the log line, with the same message for both.
        IBGDiagnostics.reportNonFatal(throwable, message)
        logger.error(message, throwable)
    }

    /** Logs without a diagnostics report. */
    @JvmStatic
    fun logError(logger: InternalApmLogger, message: String, throwable: Throwable) = logger.error(message, throwable)

    @JvmStatic
    fun log(logger: InternalApmLogger, message: String, throwable: Throwable) = logError(logger, message, throwable)
}
