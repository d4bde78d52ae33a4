// Stands in for the core SDK: network logs captured by the core's interceptors.
package ai.belmetor.library.networkinterception.model

/** [clientId]: 0,1 OkHttp; 2 URLConnection; 3,6 gRPC; other values other clients. */
open class NetworkLogModel {
    var clientId: Int = 0
    var startTimestampMs: Long = 0
    var url: String? = null
    var durationMus: Long = 0
    var userModified: Boolean = false
    var request: NetworkLogRequestModel? = null
    var response: NetworkLogResponseModel? = null
    var injectableHeaders: NetworkLogW3CExternalTraceIdInfo? = null
}

open class NetworkLogRequestModel {
    var method: String? = null
    var contentLength: Long? = null
    var headers: Map<String, String>? = null
}

open class NetworkLogResponseModel {
    var responseCode: Int? = null
    var contentLength: Long? = null
    var headers: Map<String, String>? = null
    var clientSideThrowable: Throwable? = null
    var clientSideErrorMessage: String? = null
}

class NetworkLogW3CExternalTraceIdInfo {
    var isCaptured: Boolean? = null
    var pid: Long? = null
    var timestampSeconds: Long? = null
    var fullyGeneratedId: String? = null
    var syncableGeneratedTraceId: String? = null
    var syncableCapturedTraceId: String? = null
}
