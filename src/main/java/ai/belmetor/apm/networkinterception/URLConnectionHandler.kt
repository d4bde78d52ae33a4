/*
 * Opens a connection for a URL and wraps it for interception when the URL uses http or https and
 * URL connection interception is enabled. Any other protocol, or disabled interception, returns
 * the connection that the URL opened, unchanged.
 */
package ai.belmetor.apm.networkinterception

import ai.belmetor.apm.networking.ApmNetworkInterceptorHelper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection

internal object URLConnectionHandler {

    private fun isValidToIntercept(): Boolean {
        return ApmNetworkInterceptorHelper.isUrlConnectionInterceptionEnabled()
    }

    @JvmStatic
    fun openConnection(url: URL): URLConnection {
        // The connection is opened before the checks, so url.openConnection runs whether or not
        // wrapping happens.
        var urlConnection: URLConnection = url.openConnection()
        if (isHttp(url) && isValidToIntercept()) {
            urlConnection = getUrlConnection(urlConnection)
        }
        return urlConnection
    }

    private fun isHttp(url: URL): Boolean {
        val protocol = url.protocol
        // The protocol comparison ignores case, so "HTTPS" matches as well.
        return protocol.equals("http", true) || protocol.equals("https", true)
    }

    private fun getUrlConnection(urlConnection: URLConnection): URLConnection {
        // HttpsURLConnection is a subclass of HttpURLConnection, so it must be checked first; with
        // the order reversed, HTTPS connections would get the plain HTTP wrapper.
        return when (urlConnection) {
            is HttpsURLConnection -> HttpsUrlConnectionWrapper(urlConnection)
            is HttpURLConnection -> HttpUrlConnectionWrapper(urlConnection)
            else -> urlConnection
        }
    }
}
