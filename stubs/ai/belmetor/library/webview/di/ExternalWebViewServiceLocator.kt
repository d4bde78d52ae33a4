// Stands in for the core SDK: web-view services of the core.
package ai.belmetor.library.webview.di

import ai.belmetor.library.webview.configurations.ExternalWebViewConfigurationsProvider

object ExternalWebViewServiceLocator {
    /** Host side: the core's web-view monitoring switch, on by default. */
    @Volatile
    var webViewMonitoringEnabled: Boolean = true

    private val provider = object : ExternalWebViewConfigurationsProvider {
        override fun getWebViewMonitoringEnabled(): Boolean = webViewMonitoringEnabled
    }

    fun getExternalWebViewConfigurationsProvider(): ExternalWebViewConfigurationsProvider = provider
}
