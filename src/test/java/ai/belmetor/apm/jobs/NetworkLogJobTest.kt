/*
 * Sends one log through the host's registry delivery and one real request to a local HTTP server
 * through URLConnectionHandler, with an app listener that appends "?seen" to each URL. Both rows
 * must then carry the rewritten URL, their own response code as text and the current session.
 */
package ai.belmetor.apm.jobs

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.networkinterception.URLConnectionHandler
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogListener
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

/** Job 4: logs from the core's receiver registry and from the v1 URLConnection entry are stored under the session. */
@RunWith(RobolectricTestRunner::class)
class NetworkLogJobTest {
    @Test
    fun `registry and v1 requests become stored logs the app's listener rewrites`() {
        ApmHost.start()
        ApmServiceLocator.getBelmetorLogger().addNetworkLogListener(NetworkLogListener { it.copy(url = it.url + "?seen") })
        ApmHost.deliver(ApmHost.networkLog("https://api.shop.test/items"))
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A length of -1 sends the 201 with no body.
            createContext("/v1") { it.sendResponseHeaders(201, -1); it.close() }
            start()
        }
        val v1 = URL("http://127.0.0.1:${server.address.port}/v1")
        val connection = URLConnectionHandler.openConnection(v1) as HttpURLConnection
        // Reading responseCode makes the request happen before the server is stopped.
        assertEquals(201, connection.responseCode)
        connection.disconnect()
        server.stop(0)

        ApmHost.await { ApmHost.rows("apm_network_logs").size == 2 }
        val session = ApmHost.rows("apm_sessions").single()["id"]
        val stored = ApmHost.rows("apm_network_logs").associate { it["url"] to (it["response_code"] to it["session_id"]) }
        assertEquals(mapOf("https://api.shop.test/items?seen" to ("200" to session), "$v1?seen" to ("201" to session)), stored)
    }
}
