package ai.belmetor.apm.networkinterception.v2

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider

/**
 * A utils to collect the network interceptor related feature flags
 * to provide it to the domain layer without exposing the network libraries
 * configurations provider.
 */
internal class InterceptionConfigurations(
    private val apmConfigurations: ApmSettings,
    private val networkConfiguration: IBGNetworkInterceptionConfigurationProvider,
) {
    fun isV2Enabled(): Boolean {
        // Both flags must be on; if either is off, the next refresh unregisters the receiver.
        return networkConfiguration.isV2InterceptionFeatureAvailable() &&
            apmConfigurations.isNetworkEnabled()
    }
}
