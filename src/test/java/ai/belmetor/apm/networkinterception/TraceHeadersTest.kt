/*
 * Checks that a request opened through URLConnectionHandler carries a generated W3C traceparent
 * header, and that the same value ends up in apm_network_logs. The two configuration flags are set
 * and ApmHost is started before a loopback HttpServer records the header of the single request.
 */
package ai.belmetor.apm.networkinterception

import ai.belmetor.apm.jobs.ApmHost
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

/** A v1 request carries a generated W3C traceparent header once the core allows W3C ids. */
@RunWith(RobolectricTestRunner::class)
class TraceHeadersTest {
    @Test
    fun generatedTraceparentIsSentAndStored() {
        NetworkInterceptionExternalServiceLocator.getConfigurationProvider().apply {
            w3cExternalTraceIdEnabled = true
            generatedW3CAttachingAvailable = true
        }
        ApmHost.start()
        var header: String? = null
        // Port 0 lets the system pick a free port; 204 with length -1 answers with no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { header = it.requestHeaders.getFirst("traceparent"); it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        val connection = URLConnectionHandler.openConnection(URL("http://127.0.0.1:${server.address.port}/")) as HttpURLConnection
        // Reading responseCode sends the request and waits for the answer, so the handler has set
        // header before the server stops.
        connection.responseCode
        connection.disconnect()
        server.stop(0)

        // Expected shape is version 00, a 32-hex trace id, a 16-hex parent id and the sampled flag
        // 01.
        assertTrue(header!!.matches(Regex("00-[0-9a-f]{32}-[0-9a-f]{16}-01")))
        // The stored row is matched by containing the exact header value sent, and the check goes
        // through ApmHost.await rather than being asserted once.
        ApmHost.await { ApmHost.rows("apm_network_logs").any { it["request_headers"]!!.contains(header!!) } }
    }
}
