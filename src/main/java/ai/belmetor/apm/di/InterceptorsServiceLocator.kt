package ai.belmetor.apm.di

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.sanitization.Sanitizer

internal object InterceptorsServiceLocator {
    // the argument selects the interceptor type the sanitizer is built for
    @JvmStatic
    val okHttpSanitizer: Sanitizer<APMNetworkLog>
        get() = sanitizer(1)

    @JvmStatic
    val httpUrlConnectionSanitizer: Sanitizer<APMNetworkLog>
        get() = sanitizer(2)

    @JvmStatic
    val grpcSanitizer: Sanitizer<APMNetworkLog>
        get() = sanitizer(3)

    @JvmStatic
    val apmNetworkLoggerSanitizer: Sanitizer<APMNetworkLog>
        get() = sanitizer(4)

    /**
     * Exposes the locator's class object so callers can synchronize on the same monitor as the
     * locator.
     */
    @JvmStatic
    val apmServiceLocatorLock: Class<ApmServiceLocator>
        get() = ApmServiceLocator::class.java

    /** The locator builds the chain for network logs; its Java signature leaves the type raw. */
    @Suppress("UNCHECKED_CAST")
    private fun sanitizer(type: Int) = ApmServiceLocator.createSanitizer(type) as Sanitizer<APMNetworkLog>

    @JvmStatic
    fun postNetworkLoggingTask(runnable: Runnable) {
        ApmServiceLocator.postIoTask(runnable)
    }
}
