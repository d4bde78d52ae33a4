package ai.belmetor.apm.networkinterception.map

import ai.belmetor.apm.logger.APMLogger
import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogSnapshot
import ai.belmetor.library.util.extenstions.toJsonString
import ai.belmetor.library.util.extenstions.toMap
import org.json.JSONObject

/**
 * Mutates this log in place and marks it modified. Only the URL and headers are copied back; the
 * snapshot's bodies and response code are ignored.
 */
fun APMNetworkLog.applySnapshot(snapshot: NetworkLogSnapshot): APMNetworkLog {
    url = snapshot.url
    requestHeaders =
        snapshot.requestHeaders?.toJsonString("Error converting request headers to JSON")
    responseHeaders =
        snapshot.responseHeaders?.toJsonString("Error converting response headers to JSON")
    modified = true
    return this
}

/**
 * Unlike NetworkInterceptionMapper, this snapshot carries both bodies. Header strings that fail to parse as
 * JSON become null rather than failing the snapshot.
 */
fun APMNetworkLog.toSnapshot(): NetworkLogSnapshot {
    val requestHeaders = requestHeaders?.parseHeaders("Error while getting request headers")

    val responseHeaders =
        responseHeaders?.parseHeaders("Error while getting response headers")

    return NetworkLogSnapshot(
        url = url,
        requestHeaders = requestHeaders,
        requestBody = requestBody,
        responseHeaders = responseHeaders,
        responseBody = responseBody,
        responseCode = responseCode,
    )
}

// Parses a JSON headers string; logs and returns null when it is not valid JSON.
private fun String.parseHeaders(errorMsg: String): Map<String, String>? =
    try {
        JSONObject(this).toMap()
    } catch (th: Throwable) {
        APMLogger.i("$errorMsg: ${th.message}")
        null
    }
