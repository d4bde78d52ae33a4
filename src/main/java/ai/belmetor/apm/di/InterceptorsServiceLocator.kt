package ai.belmetor.apm.di

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.sanitization.Sanitizer

internal object InterceptorsServiceLocator {
    // the argument selects the interceptor type the sanitizer is built for
    @JvmStatic
    val okHttpSanitizer: Sanitizer<APMNetworkLog>
        get() = ApmServiceLocator.createSanitizer(1)

    @JvmStatic
    val httpUrlConnectionSanitizer: Sanitizer<APMNetworkLog>
        get() = ApmServiceLocator.createSanitizer(2)

    @JvmStatic
    val grpcSanitizer: Sanitizer<APMNetworkLog>
        get() = ApmServiceLocator.createSanitizer(3)

    @JvmStatic
    val apmNetworkLoggerSanitizer: Sanitizer<APMNetworkLog>
        get() = ApmServiceLocator.createSanitizer(4)

    /**
     * Exposes the locator's class object so callers can synchronize on the same monitor as the
     * locator.
     */
    @JvmStatic
    val apmServiceLocatorLock: Class<ApmServiceLocator>
        get() = ApmServiceLocator::class.java

    @JvmStatic
    fun postNetworkLoggingTask(runnable: Runnable) {
        ApmServiceLocator.postIoTask(runnable)
    }
}
