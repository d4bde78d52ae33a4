/*
 * Builds the snapshot handed to a network log listener from a stored log, carrying its URL, both
 * header sets and the response code, while both bodies are always left null.
 */
package ai.belmetor.apm.networkinterception.map

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogSnapshot
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.util.extenstions.toMapOrNull

class NetworkInterceptionMapper : Mapper<APMNetworkLog, NetworkLogSnapshot> {
    /**
     * Unlike toSnapshot, this mapping drops the request and response bodies, so a listener fed by
     * it never sees them.
     */
    override fun map(from: APMNetworkLog): NetworkLogSnapshot = NetworkLogSnapshot(
        url = from.url,
        requestHeaders = from.requestHeaders.toMapOrNull("requestHeaders"),
        requestBody = null,
        responseHeaders = from.responseHeaders.toMapOrNull("responseHeaders"),
        responseBody = null,
        responseCode = from.responseCode,
    )
}
