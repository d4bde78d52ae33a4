// Stands in for the core SDK: the app's hook on captured network logs.
package ai.belmetor.library.logging.listeners.networklogs

data class NetworkLogSnapshot(
    val url: String?,
    val requestHeaders: Map<String, String>?,
    val requestBody: String?,
    val responseHeaders: Map<String, String>?,
    val responseBody: String?,
    val responseCode: Int,
)

/** Returns the snapshot to keep (possibly changed), or null to drop the log. */
fun interface NetworkLogListener {
    fun onNetworkLogCaptured(snapshot: NetworkLogSnapshot): NetworkLogSnapshot?
}
