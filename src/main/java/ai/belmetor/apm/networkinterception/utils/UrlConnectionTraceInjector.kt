/*
 * Adds trace headers to a URLConnection's request, letting the log wrapper choose them from any
 * existing traceparent value; failures are reported as non-fatal and never reach the caller.
 */
package ai.belmetor.apm.networkinterception.utils

import ai.belmetor.apm.networkinterception.APMNetworkLogWrapper
import ai.belmetor.library.diagnostics.IBGDiagnostics
import java.net.URLConnection

internal object UrlConnectionTraceInjector {
    @JvmStatic
    fun injectTraceHeaders(
        connection: URLConnection,
        networkLogWrapper: APMNetworkLogWrapper
    ) {
        try {
            val injectableHeader =
                networkLogWrapper.getInjectableHeader(connection.getRequestProperty("traceparent"))
            // A null result means there is nothing to add.
            injectableHeader?.forEach {
                connection.addRequestProperty(it.first, it.second)
            }
        } catch (t: Throwable) {
            IBGDiagnostics.reportNonFatal(t, "UrlConnection Error occurred while injecting \"BELMETOR-TRACE-ID\"")
        }
    }
}
