/*
 * Sends every message through APMLogger.print with the log level currently in the settings, so a
 * level change applies to the next message. The extra short-named methods are aliases for the same
 * levels: error, warning, debug and verbose.
 */
package ai.belmetor.apm.logger.internal

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.logger.APMLogger
import ai.belmetor.apm.model.LogLevel

/**
 * APM logger filtered by the log level of [settings], read on each message.
 */
class InternalApmLogger(private val settings: ApmSettings) : Logger {

    /**
     * A message prints when its level is at or below settings.logLevel. For example, DEBUG (4) is
     * dropped under the default INFO (3).
     */
    private fun print(level: Int, message: String, throwable: Throwable? = null) =
        APMLogger.print(level, settings.logLevel, message, throwable)

    override fun logError(message: String) = print(LogLevel.ERROR, message)
    fun logError(message: String, throwable: Throwable) = print(LogLevel.ERROR, message, throwable)
    fun logSdkError(message: String) = print(LogLevel.ERROR, message)
    override fun logWarning(message: String) = print(LogLevel.WARNING, message)
    override fun logInfo(message: String) = print(LogLevel.INFO, message)
    override fun logDebug(message: String) = print(LogLevel.DEBUG, message)

    fun error(message: String) = print(LogLevel.ERROR, message)
    fun error(message: String, throwable: Throwable) = print(LogLevel.ERROR, message, throwable)
    fun e(message: String) = print(LogLevel.ERROR, message)
    fun warn(message: String) = print(LogLevel.WARNING, message)
    fun debug(message: String) = print(LogLevel.DEBUG, message)
    fun d(message: String) = print(LogLevel.DEBUG, message)
    fun log(message: String) = print(LogLevel.VERBOSE, message)
}
