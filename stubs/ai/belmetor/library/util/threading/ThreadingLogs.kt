// Stands in for the core SDK: logging of failures caught on SDK threads; never throws.
package ai.belmetor.library.util.threading

import ai.belmetor.library.util.BelmetorSDKLogger

fun defensiveLog(throwable: Throwable) {
    BelmetorSDKLogger.e("BELMETOR-Core", "Caught on an SDK thread", throwable)
}

fun reportOOM(throwable: Throwable) {
    BelmetorSDKLogger.e("BELMETOR-Core", "Out of memory on an SDK thread", throwable)
}
