/*
 * Builds the URL query sanitizer for network logs, or none. A null configuration or sanitization
 * switched off gives null; otherwise a UrlQuerySanitizer gets the two SDK domains and the
 * configured ignored keys.
 */
package ai.belmetor.apm.networkinterception.sanitization

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.networkinterception.configuration.NetworkInterceptionConfigurations
import ai.belmetor.apm.sanitization.Sanitizer
import ai.belmetor.library.factory.Factory
import ai.belmetor.library.networkv2.utils.IBGDomainProvider

internal class SanitizerConfiguration(
    private val configuration: NetworkInterceptionConfigurations?,
    private val domainProvider: IBGDomainProvider,
) : Factory<Sanitizer<APMNetworkLog>?> {
    /**
     * Each call builds a new sanitizer from the configuration's values at that moment.
     */
    override fun create(): Sanitizer<APMNetworkLog>? = createSanitizer()

    fun createSanitizer(): Sanitizer<APMNetworkLog>? =
        configuration?.let {
            if (it.isSanitizationEnabled) {
                // The domain set comes from IBGDomainProvider; ignoredKeys is passed as the
                // configuration holds it.
                UrlQuerySanitizer(
                    setOf(
                        IBGDomainProvider.getInstabugDomain(),
                        IBGDomainProvider.getAPMDomain(),
                    ),
                    it.ignoredKeys,
                )
            } else {
                null
            }
        }
}
