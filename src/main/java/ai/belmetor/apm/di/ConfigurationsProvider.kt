/*
 * Supplies the configuration listeners from the compose spans, app flow and web view trace
 * locators as one array, built on first invoke and reused after that.
 */
package ai.belmetor.apm.di

import ai.belmetor.apm.appflow.di.AppFlowServiceProvider
import ai.belmetor.apm.compose.compose_spans.ComposeSpansServiceLocator
import ai.belmetor.apm.configuration.ConfigurationListener

internal class ConfigurationsProvider : DependencyProvider<Array<ConfigurationListener>> {
    private val lazyConfigurations =
        lazy {
            // listOfNotNull drops any locator that returns null, so the array holds from zero to
            // three listeners.
            listOfNotNull<ConfigurationListener>(
                // compose spans configurator
                ComposeSpansServiceLocator.createConfigurationProvider(),
                AppFlowServiceProvider.configurationParser,
                ApmServiceLocator.createWebViewTraceConfigurationProvider() as ConfigurationListener?,
            ).toTypedArray()
        }

    private fun getConfigurations(): Array<ConfigurationListener> {
        return lazyConfigurations.value
    }

    override operator fun invoke(): Array<ConfigurationListener> {
        return getConfigurations()
    }
}
