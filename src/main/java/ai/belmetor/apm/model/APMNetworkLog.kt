/*
 * Declares a mutable record for one network call: request and response details, timing, body
 * sizes, connection and session data, and captured or generated trace identifiers. Every property
 * is read-write, and implementers decide what isValid checks.
 */
package ai.belmetor.apm.model

interface APMNetworkLog {
    var id: Long

    var startTime: Long?

    var url: String?

    var method: String?

    var responseCode: Int

    var requestHeaders: String?

    var responseHeaders: String?

    var requestContentType: String?

    var responseContentType: String?

    var totalDuration: Long

    var errorMessage: String?

    var requestBodySize: Long

    var responseBodySize: Long

    var radio: String?

    var carrier: String?

    var executedInBackground: Boolean

    var graphQlQueryName: String?

    var serverSideErrorMessage: String?

    var grpcMethodName: String?

    var clientErrorCode: Int

    var sessionId: String?

    var modified: Boolean

    var requestBody: String?

    var responseBody: String?

    var attributes: Map<String, String?>?

    var latencySpansJsonString: String?

    var externalTraceId: Long?

    var externalTraceStartTimestampMillis: Long?

    var w3CTraceIdCaptured: Boolean?

    var generatedW3CPid: Long?

    var generatedW3CTimestampSeconds: Long?

    var fullyGeneratedW3CTraceId: String?

    var syncableGeneratedW3CTraceId: String?

    var syncableCapturedW3CTraceId: String?

    fun isValid(): Boolean
}
