/*
 * The four-level logging contract that InternalApmLogger implements.
 */
package ai.belmetor.apm.logger.internal

interface Logger {
    fun logError(message: String)
    fun logWarning(message: String)
    fun logInfo(message: String)
    fun logDebug(message: String)
}
