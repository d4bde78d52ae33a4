/*
 * Lazily creates and caches the external compose configuration provider. It uses double-checked
 * locking on the shared service locator lock, with a volatile field for the fast path.
 */
package ai.belmetor.apm.compose.external_compose

import ai.belmetor.apm.compose.compose_spans.ComposeSpansServiceLocator
import ai.belmetor.apm.di.ApmServiceLocator

object ExternalComposeServiceLocator {

    @Volatile
    private var _configurationProvider: ExternalComposeConfigurationProvider? = null

    val configurationProvider: ExternalComposeConfigurationProvider?
        get() = _configurationProvider ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
            // When getConfigurations returns null, nothing is cached, so this access returns null
            // and the next access tries again.
            _configurationProvider ?: createConfigurationsProvider()
        }

    private fun createConfigurationsProvider(): ComposeSpansConfigurationAdapter? {
        return ComposeSpansServiceLocator.getConfigurations()?.let {
            ComposeSpansConfigurationAdapter(it).apply {
                _configurationProvider = this
            }
        }
    }
}
