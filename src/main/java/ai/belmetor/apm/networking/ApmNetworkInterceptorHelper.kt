/*
 * Decides, for each kind of network interception, whether it should run by combining the nullable
 * APM network interception configuration with the core configuration provider. For gRPC, OkHttp
 * and URL connection, the provider's V1 interceptor gate is computed from that provider's matching
 * V2 backend state. When the APM configuration is null, the native, gRPC, URL connection and
 * network span checks all return false.
 */
package ai.belmetor.apm.networking

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.networkinterception.configuration.NetworkInterceptionConfigurations
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator
import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider

internal object ApmNetworkInterceptorHelper {

    private var isPluginFlagEnabled = false

    private fun getNetworkInterceptionConfiguration(): NetworkInterceptionConfigurations? {
        return ApmServiceLocator.getNetworkInterceptionConfiguration()
    }

    private fun getCoreNetworkInterceptionConfiguration(): IBGNetworkInterceptionConfigurationProvider =
        NetworkInterceptionExternalServiceLocator.getConfigurationProvider()

    @JvmStatic
    fun isPluginFlagEnabled() = isPluginFlagEnabled

    @JvmStatic
    fun isNativeInterceptionEnabled(): Boolean {
        // A missing configuration gives false instead of null.
        return getNetworkInterceptionConfiguration()?.isNetworkLogsEnabled() ?: false
    }

    @JvmStatic
    fun isGraphQlEnabled(): Boolean {
        return ApmServiceLocator.getCoreConfiguration().isGraphQlFeatureEnabled
    }

    @JvmStatic
    fun isGrpcInterceptionEnabled(): Boolean {
        // The == true comparison treats a null configuration as false, and because &&
        // short-circuits, the core V1 gate is only queried once the gRPC check has passed.
        return getNetworkInterceptionConfiguration()?.isGrpcEnabled() == true && isGrpcV1InterceptionEnabled()
    }

    private fun isGrpcV1InterceptionEnabled(): Boolean =
        getCoreNetworkInterceptionConfiguration().let {
            // The V1 gRPC gate is computed from the V2 gRPC backend state that the same provider
            // instance reports.
            it.isV1InterceptorEnabled(it.getV2GrpcInterceptorBEState())
        }

    @JvmStatic
    fun isOkHttpInterceptionEnabled(): Boolean {
        // OkHttp depends only on the core V1 gate and not on the APM configuration, so this can be
        // true even when that configuration is null.
        return isOkHttpV1InterceptionEnabled()
    }

    private fun isOkHttpV1InterceptionEnabled(): Boolean =
        getCoreNetworkInterceptionConfiguration().let {
            it.isV1InterceptorEnabled(it.getV2OkHttpInterceptorBEState())
        }

    @JvmStatic
    fun isUrlConnectionInterceptionEnabled(): Boolean {
        // URL connection interception needs tracing enabled in the APM configuration in addition
        // to its own V1 gate.
        return getNetworkInterceptionConfiguration()?.isTracingEnabled() == true && isUrlConnectionV1InterceptionEnabled()
    }

    private fun isUrlConnectionV1InterceptionEnabled(): Boolean =
        getCoreNetworkInterceptionConfiguration().let {
            it.isV1InterceptorEnabled(it.getV2UrlConnectionInterceptorBEState())
        }

    fun isNetworkSpansEnabled(): Boolean {
        // Network spans need both the configuration's network spans check and the OkHttp V1 gate,
        // so they are always off when OkHttp V1 interception is off.
        return getNetworkInterceptionConfiguration()?.isNetworkSpansEnabled() == true && isOkHttpV1InterceptionEnabled()
    }
}
