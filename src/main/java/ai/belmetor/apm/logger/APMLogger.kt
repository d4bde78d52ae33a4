package ai.belmetor.apm.logger

import ai.belmetor.apm.model.LogLevel
import android.util.Log

/**
 * Static APM logger for code that has no settings instance; prints to [Log] under [TAG] when the
 * message level is within [logLevel] (kept equal to the settings' log level).
 */
object APMLogger {
    const val TAG = "BELMETOR-APM"

    @Volatile
    @JvmStatic
    var logLevel: Int = LogLevel.DEFAULT

    @JvmStatic
    fun logSDKWarning(message: String) = print(LogLevel.WARNING, logLevel, message)

    @JvmStatic
    fun logSDKError(message: String, throwable: Throwable) = print(LogLevel.ERROR, logLevel, message, throwable)

    @JvmStatic
    fun logSDKProtected(message: String) = print(LogLevel.VERBOSE, logLevel, message)

    @JvmStatic
    fun e(message: String) = print(LogLevel.ERROR, logLevel, message)

    @JvmStatic
    fun i(message: String) = print(LogLevel.INFO, logLevel, message)

    internal fun print(level: Int, allowed: Int, message: String, throwable: Throwable? = null) {
        if (level > allowed) return
        when (level) {
            LogLevel.ERROR -> Log.e(TAG, message, throwable)
            LogLevel.WARNING -> Log.w(TAG, message, throwable)
            LogLevel.INFO -> Log.i(TAG, message, throwable)
            LogLevel.DEBUG -> Log.d(TAG, message, throwable)
            else -> Log.v(TAG, message, throwable)
        }
    }
}
