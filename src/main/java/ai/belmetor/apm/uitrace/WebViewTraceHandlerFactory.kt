/*
 * Creates a web view trace handler only while the provided trace configuration reports enabled,
 * and registers each new handler as a listener on the trace manager. A missing configuration
 * counts as disabled and gives null. A missing manager leaves the handler created but
 * unregistered.
 */
package ai.belmetor.apm.uitrace

import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.webview.webview_trace.configuration.TraceConfigurations
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceHandler
import ai.belmetor.apm.webview.webview_trace.manager.WebViewTraceManager
import ai.belmetor.library.factory.ParameterizedFactory

internal class WebViewTraceHandlerFactory(
    private val webViewTraceListenerParametrizedFactory: ParameterizedFactory<WebViewTraceHandler, Long>,
    private val webViewConfigurationProvider: DependencyProvider<TraceConfigurations?>,
    private val webViewTraceManagerProvider: DependencyProvider<WebViewTraceManager?>
) : ParameterizedFactory<WebViewTraceHandler?, Long> {
    override fun create(timestamp: Long): WebViewTraceHandler? {
        // The Long argument is forwarded unchanged to the wrapped factory.
        return webViewTraceListenerParametrizedFactory
            .takeIf { webViewConfigurationProvider.invoke()?.enabled == true }
            ?.create(timestamp)?.also {
                webViewTraceManagerProvider.invoke()?.addListener(it)
            }
    }
}
