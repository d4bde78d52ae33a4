// Stands in for the core SDK: runs public API work once the SDK is built.
package ai.belmetor.library.apichecker

import ai.belmetor.library.Belmetor
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.threading.PoolProvider

object APIChecker {
    /** Runs [block] on the API executor, or drops it with a log line when the SDK is not built. */
    @JvmStatic
    fun checkAndRunInExecutor(apiName: String, block: () -> Unit) {
        if (!Belmetor.isBuilt()) {
            BelmetorSDKLogger.w("BELMETOR-Core", "$apiName was called before the SDK was built")
            return
        }
        PoolProvider.getSingleThreadExecutor("core-api").execute(block)
    }
}
