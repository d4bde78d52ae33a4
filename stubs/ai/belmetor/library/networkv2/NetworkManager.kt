// Stands in for the core SDK: sends the SDK's HTTP requests to the backend.
package ai.belmetor.library.networkv2

import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.library.settings.SettingsManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class RequestResponse(val responseCode: Int, val responseBody: String?)

/** The backend asked to wait [period] seconds before the next request. */
class RateLimitedException(val period: Long) : Exception("Rate limited for $period seconds")

class NetworkManager {
    /**
     * Sends [jsonBody] to [endpoint] under the base URL, on the calling thread, with the app token
     * as a header. 2xx -> onSucceeded; 429 -> onFailed(RateLimitedException); else onFailed.
     */
    fun doRequest(endpoint: String, method: String, jsonBody: String?, callbacks: Request.Callbacks<RequestResponse, Throwable>) {
        val response = try {
            send(endpoint, method, jsonBody)
        } catch (t: Throwable) {
            callbacks.onFailed(t)
            return
        }
        when (response.first.responseCode) {
            in 200..299 -> callbacks.onSucceeded(response.first)
            429 -> callbacks.onFailed(RateLimitedException(response.second ?: periodFromBody(response.first.responseBody)))
            else -> callbacks.onFailed(IOException("Request to $endpoint failed with HTTP ${response.first.responseCode}"))
        }
    }

    private fun send(endpoint: String, method: String, jsonBody: String?): Pair<RequestResponse, Long?> {
        val baseUrl = getBaseUrl() ?: throw IOException("System property $BASE_URL_PROPERTY is not set")
        val connection = URL(baseUrl.trimEnd('/') + "/" + endpoint.trimStart('/')).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Content-Type", "application/json")
            SettingsManager.getInstance().appToken?.let { connection.setRequestProperty(APP_TOKEN_HEADER, it) }
            if (jsonBody != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(jsonBody.toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val body = stream?.bufferedReader()?.use { it.readText() }
            return RequestResponse(code, body) to connection.getHeaderField("Retry-After")?.trim()?.toLongOrNull()
        } finally {
            connection.disconnect()
        }
    }

    private fun periodFromBody(body: String?): Long = runCatching { JSONObject(body ?: "").optLong("period") }.getOrDefault(0L)

    companion object {
        const val BASE_URL_PROPERTY = "belmetor.base.url"
        const val APP_TOKEN_HEADER = "X-Belmetor-App-Token"
        private const val TIMEOUT_MS = 15_000

        @JvmStatic
        fun getBaseUrl(): String? = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }
    }
}
