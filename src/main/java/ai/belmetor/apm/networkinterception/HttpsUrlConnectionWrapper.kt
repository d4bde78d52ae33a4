/*
 * Takes the place of an app's HttpsURLConnection with the same logging as the HTTP form. Calls
 * that connect, write or read the response pass through the log helper's call, and the first of
 * them starts the log. Response-side calls mark that a response exists, the body streams are
 * counted, and disconnect or an IOException ends the log. Request setters and the TLS calls go
 * straight to the real connection, so headers set before the first call are captured at the start.
 */
package ai.belmetor.apm.networkinterception

import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * The HTTPS form of [HttpUrlConnectionWrapper]: the same calls, plus the TLS ones, passed to the
 * real connection. Java lets it extend only [HttpsURLConnection], so the HTTP calls are written
 * again here.
 */
internal class HttpsUrlConnectionWrapper(private val conn: HttpsURLConnection) : HttpsURLConnection(conn.getURL()) {
    /**
     * One log per wrapper, reading code, headers and sizes from the real connection rather than
     * from this object's inherited state.
     */
    private val log = APMNetworkLogWrapper(conn)

    /**
     * false starts the log but marks no response; a failure here ends the log with the exception
     * and rethrows it.
     */
    override fun connect() = log.call(false) { conn.connect() }
    /**
     * end runs before the real disconnect so it can still read the connection; once the body
     * stream or a failure has ended the log, this end does nothing.
     */
    override fun disconnect() = log.end(null, null).also { conn.disconnect() }
    override fun usingProxy() = conn.usingProxy()
    override fun getOutputStream(): OutputStream = log.call(false) { conn.getOutputStream() }
    /**
     * true marks a response; the wrapped stream ends the log with its counted size, which is then
     * taken over the content length.
     */
    override fun getInputStream(): InputStream? = log.call(true) { log.wrap(conn.getInputStream()) }
    override fun getErrorStream(): InputStream? = log.call(true) { log.wrap(conn.getErrorStream()) }
    /**
     * Called first, this starts the log, injects trace headers into the real connection, reads its
     * request headers, and then returns the code.
     */
    override fun getResponseCode() = log.call(true) { conn.getResponseCode() }
    override fun getResponseMessage(): String? = log.call(true) { conn.getResponseMessage() }
    override fun getHeaderField(name: String?): String? = log.call(true) { conn.getHeaderField(name) }
    override fun getHeaderField(n: Int): String? = log.call(true) { conn.getHeaderField(n) }
    override fun getHeaderFieldKey(n: Int): String? = log.call(true) { conn.getHeaderFieldKey(n) }
    override fun getHeaderFields(): Map<String?, List<String>> = log.call(true) { conn.getHeaderFields() }
    override fun getRequestMethod(): String = conn.getRequestMethod()
    override fun setRequestMethod(method: String?) = conn.setRequestMethod(method)
    override fun getRequestProperty(key: String?): String? = conn.getRequestProperty(key)
    override fun setRequestProperty(key: String?, value: String?) = conn.setRequestProperty(key, value)
    override fun addRequestProperty(key: String?, value: String?) = conn.addRequestProperty(key, value)
    override fun getRequestProperties(): Map<String, List<String>> = conn.getRequestProperties()
    override fun getDoOutput() = conn.getDoOutput()
    override fun setDoOutput(value: Boolean) = conn.setDoOutput(value)
    override fun getDoInput() = conn.getDoInput()
    override fun setDoInput(value: Boolean) = conn.setDoInput(value)
    override fun getUseCaches() = conn.getUseCaches()
    override fun setUseCaches(value: Boolean) = conn.setUseCaches(value)
    override fun getConnectTimeout() = conn.getConnectTimeout()
    override fun setConnectTimeout(timeout: Int) = conn.setConnectTimeout(timeout)
    override fun getReadTimeout() = conn.getReadTimeout()
    override fun setReadTimeout(timeout: Int) = conn.setReadTimeout(timeout)
    override fun getInstanceFollowRedirects() = conn.getInstanceFollowRedirects()
    override fun setInstanceFollowRedirects(follow: Boolean) = conn.setInstanceFollowRedirects(follow)
    override fun setChunkedStreamingMode(chunkLength: Int) = conn.setChunkedStreamingMode(chunkLength)
    override fun setFixedLengthStreamingMode(length: Int) = conn.setFixedLengthStreamingMode(length)
    override fun setFixedLengthStreamingMode(length: Long) = conn.setFixedLengthStreamingMode(length)
    override fun getURL(): URL = conn.getURL()
    override fun toString(): String = conn.toString()
    /**
     * The TLS getters and setters below neither start nor end the log.
     */
    override fun getCipherSuite(): String? = conn.getCipherSuite()
    override fun getLocalCertificates() = conn.getLocalCertificates()
    override fun getServerCertificates() = conn.getServerCertificates()
    override fun getPeerPrincipal() = conn.getPeerPrincipal()
    override fun getLocalPrincipal() = conn.getLocalPrincipal()
    override fun getHostnameVerifier(): HostnameVerifier = conn.getHostnameVerifier()
    override fun setHostnameVerifier(verifier: HostnameVerifier?) = conn.setHostnameVerifier(verifier)
    override fun getSSLSocketFactory(): SSLSocketFactory = conn.getSSLSocketFactory()
    override fun setSSLSocketFactory(factory: SSLSocketFactory?) = conn.setSSLSocketFactory(factory)
}
