// Stands in for the core SDK: the SDK logger; never throws.
package ai.belmetor.library.util

import android.util.Log

object BelmetorSDKLogger {
    @JvmStatic
    fun e(tag: String, message: String, throwable: Throwable) {
        runCatching { Log.e(tag, message, throwable) }
    }

    @JvmStatic
    fun w(tag: String, message: String) {
        runCatching { Log.w(tag, message) }
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        runCatching { Log.d(tag, message) }
    }
}
