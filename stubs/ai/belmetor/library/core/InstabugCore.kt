// Stands in for the core SDK: reports internal SDK errors.
package ai.belmetor.library.core

import ai.belmetor.library.util.BelmetorSDKLogger

object InstabugCore {
    @JvmStatic
    fun reportError(throwable: Throwable, message: String) {
        BelmetorSDKLogger.e("BELMETOR-Core", message, throwable)
    }
}
