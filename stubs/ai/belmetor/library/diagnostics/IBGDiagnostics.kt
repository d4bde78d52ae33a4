// Stands in for the core SDK: internal diagnostics; logs and never throws.
package ai.belmetor.library.diagnostics

import ai.belmetor.library.util.BelmetorSDKLogger

object IBGDiagnostics {
    private const val TAG = "BELMETOR-Diagnostics"

    @JvmStatic
    fun reportNonFatal(throwable: Throwable, message: String?) {
        BelmetorSDKLogger.e(TAG, message ?: "non-fatal", throwable)
    }

    @JvmStatic
    fun reportNonFatalAndLog(throwable: Throwable, message: String, tag: String) {
        BelmetorSDKLogger.e(tag, message, throwable)
    }

    @JvmStatic
    fun logEvent(event: String) {
        BelmetorSDKLogger.d(TAG, event)
    }
}
