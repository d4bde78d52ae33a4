/*
 * Converts network logs to JSON in two ways: as a plain array through toJsonArray, and as the
 * session filler's "nl" entry. Each log becomes one flat object with short keys, built in a single
 * chain by toJson.
 */
package ai.belmetor.apm.networking.mapping.networklog

import ai.belmetor.apm.cache.handler.networklog.NetworkLogEntry
import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.apm.model.APMNetworkLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * One object per log. Start time in microseconds, duration in milliseconds; null fields are left
 * out, and the latency spans go as the array the latency-span mapper wrote.
 */
class NetworkLogMapperImpl : NetworkLogMapper {

    /**
     * Keeps the list's order; an empty list gives an empty array.
     */
    override fun toJsonArray(logs: List<APMNetworkLog>): JSONArray = JSONArray(logs.map(::toJson))

    /** The session filler: the session's logs go under "nl". */
    override fun map(model: SessionCacheModel, sessionJsonObject: JSONObject) {
        // A null or empty log list writes no "nl" key at all, not an empty array.
        model.networkLogs?.takeIf { it.isNotEmpty() }?.let { sessionJsonObject.put("nl", toJsonArray(it)) }
    }

    /**
     * A clientErrorCode of -1 leaves out "cec", while 0 is still written. A latency string that
     * fails to parse as a JSON array becomes null through runCatching, so only "ls" is dropped and
     * the rest of the log is still built. Attributes go through the cache entry's own JSON
     * conversion.
     */
    private fun toJson(log: APMNetworkLog): JSONObject = JSONObject()
        .putOpt("url", log.url)
        .putOpt("m", log.method)
        .putOpt("st", log.startTime)
        .put("d", log.totalDuration)
        .put("rc", log.responseCode)
        .putOpt("rqh", log.requestHeaders)
        .putOpt("rsh", log.responseHeaders)
        .putOpt("rqct", log.requestContentType)
        .putOpt("rsct", log.responseContentType)
        .put("rqs", log.requestBodySize)
        .put("rss", log.responseBodySize)
        .putOpt("em", log.errorMessage)
        .putOpt("rd", log.radio)
        .putOpt("cr", log.carrier)
        .put("bg", log.executedInBackground)
        .put("mod", log.modified)
        .putOpt("gql", log.graphQlQueryName)
        .putOpt("sem", log.serverSideErrorMessage)
        .putOpt("grpc", log.grpcMethodName)
        .apply { if (log.clientErrorCode != -1) put("cec", log.clientErrorCode) }
        .putOpt("atrs", log.attributes?.let(NetworkLogEntry::attributesJson))
        .putOpt("ls", log.latencySpansJsonString?.let { runCatching { JSONArray(it) }.getOrNull() })
        .putOpt("etid", log.externalTraceId)
        .putOpt("etst", log.externalTraceStartTimestampMillis)
        .putOpt("w3c_c", log.w3CTraceIdCaptured)
        .putOpt("w3c_pid", log.generatedW3CPid)
        .putOpt("w3c_ts", log.generatedW3CTimestampSeconds)
        .putOpt("w3c_fg", log.fullyGeneratedW3CTraceId)
        .putOpt("w3c_sg", log.syncableGeneratedW3CTraceId)
        .putOpt("w3c_sc", log.syncableCapturedW3CTraceId)
}
