// Stands in for the core SDK: the core's web-view monitoring switch.
package ai.belmetor.library.webview.configurations

interface ExternalWebViewConfigurationsProvider {
    fun getWebViewMonitoringEnabled(): Boolean
}
