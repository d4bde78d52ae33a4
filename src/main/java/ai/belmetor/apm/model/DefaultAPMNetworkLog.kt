/*
 * Holds one request's captured data as mutable properties that callers set step by step. Every
 * field starts as null, zero or false, except clientErrorCode, which starts at -1. isValid checks
 * only that the URL is neither null nor blank, so the other fields may still be empty.
 */
package ai.belmetor.apm.model

/**
 * The mutable network log the interceptors fill; a log is valid once it has a URL.
 */
class DefaultAPMNetworkLog : APMNetworkLog {
    override var id: Long = 0
    override var startTime: Long? = null
    override var url: String? = null
    override var method: String? = null
    override var responseCode: Int = 0
    override var requestHeaders: String? = null
    override var responseHeaders: String? = null
    override var requestContentType: String? = null
    override var responseContentType: String? = null
    override var totalDuration: Long = 0
    override var errorMessage: String? = null
    override var requestBodySize: Long = 0
    override var responseBodySize: Long = 0
    override var radio: String? = null
    override var carrier: String? = null
    override var executedInBackground: Boolean = false
    override var graphQlQueryName: String? = null
    override var serverSideErrorMessage: String? = null
    override var grpcMethodName: String? = null
    /**
     * Starts at -1, unlike the other numeric fields here, which start at 0.
     */
    override var clientErrorCode: Int = -1
    override var sessionId: String? = null
    override var modified: Boolean = false
    override var requestBody: String? = null
    override var responseBody: String? = null
    /**
     * A key may map to a null value.
     */
    override var attributes: Map<String, String?>? = null
    override var latencySpansJsonString: String? = null
    override var externalTraceId: Long? = null
    override var externalTraceStartTimestampMillis: Long? = null
    override var w3CTraceIdCaptured: Boolean? = null
    override var generatedW3CPid: Long? = null
    override var generatedW3CTimestampSeconds: Long? = null
    override var fullyGeneratedW3CTraceId: String? = null
    override var syncableGeneratedW3CTraceId: String? = null
    override var syncableCapturedW3CTraceId: String? = null

    /**
     * A URL of whitespace only, such as "  ", counts as missing, so the log is invalid.
     */
    override fun isValid(): Boolean = !url.isNullOrBlank()
}
