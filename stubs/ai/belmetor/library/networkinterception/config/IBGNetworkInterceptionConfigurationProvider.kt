// Stands in for the core SDK: which network interception (V1 or V2) runs, per client.
package ai.belmetor.library.networkinterception.config

interface IBGNetworkInterceptionConfigurationProvider {
    fun isV2InterceptionFeatureAvailable(): Boolean

    fun getV2OkHttpInterceptorBEState(): Int

    fun getV2GrpcInterceptorBEState(): Int

    fun getV2UrlConnectionInterceptorBEState(): Int

    /** V1 runs for a client unless V2 is available and its backend state says V2 takes over. */
    fun isV1InterceptorEnabled(state: Int): Boolean

    /** W3C trace ids on network logs, and whether generated or captured ids may be attached. */
    fun isW3CNetworkExternalTraceIdEnabled(): Boolean

    fun isAttachingGeneratedW3CExternalTraceIdAvailable(): Boolean

    fun isAttachingCapturedW3CExternalTraceIdAvailable(): Boolean
}

/** Host side: flags settable by the host; V2 is available and takes over no client by default. */
class CoreNetworkInterceptionConfigurationProvider : IBGNetworkInterceptionConfigurationProvider {
    @Volatile var v2InterceptionFeatureAvailable = true
    @Volatile var v2OkHttpState = V2_DISABLED
    @Volatile var v2GrpcState = V2_DISABLED
    @Volatile var v2UrlConnectionState = V2_DISABLED
    @Volatile var w3cExternalTraceIdEnabled = false
    @Volatile var generatedW3CAttachingAvailable = false
    @Volatile var capturedW3CAttachingAvailable = false

    override fun isV2InterceptionFeatureAvailable() = v2InterceptionFeatureAvailable
    override fun getV2OkHttpInterceptorBEState() = v2OkHttpState
    override fun getV2GrpcInterceptorBEState() = v2GrpcState
    override fun getV2UrlConnectionInterceptorBEState() = v2UrlConnectionState
    override fun isV1InterceptorEnabled(state: Int) = !(v2InterceptionFeatureAvailable && state == V2_ENABLED)
    override fun isW3CNetworkExternalTraceIdEnabled() = w3cExternalTraceIdEnabled
    override fun isAttachingGeneratedW3CExternalTraceIdAvailable() = generatedW3CAttachingAvailable
    override fun isAttachingCapturedW3CExternalTraceIdAvailable() = capturedW3CAttachingAvailable

    companion object {
        const val V2_DISABLED = 0
        const val V2_ENABLED = 1
    }
}
