/*
 * Copies an intercepted network call's model onto an APM network log, filling session, timing,
 * URL, request and response fields. populate runs its steps in a fixed order: generic request and
 * response data, then GraphQL or gRPC extras, then OkHttp event timing, and finally W3C trace
 * headers. That order matters because later steps read or widen earlier values: the gRPC steps
 * only default a missing content type, the OkHttp step can move the start earlier and extend the
 * duration, and trace fields depend on the recorded error message. Any throwable raised while
 * populating is reported and logged rather than thrown, so a log can end up partly filled.
 */
package ai.belmetor.apm.networkinterception.v2.map

import ai.belmetor.apm.handler.session.SessionHandler
import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.fill.Filler
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.model.TimeCapture
import ai.belmetor.library.networkinterception.gql.model.GqlNetworkLogRequestModel
import ai.belmetor.library.networkinterception.gql.model.GqlNetworkLogResponseModel
import ai.belmetor.library.networkinterception.grpc.model.GrpcNetworkLogRequestModel
import ai.belmetor.library.networkinterception.grpc.model.GrpcNetworkLogResponseModel
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel
import ai.belmetor.library.networkinterception.model.NetworkLogW3CExternalTraceIdInfo
import ai.belmetor.library.networkinterception.okhttp.model.OkHttpEvent
import ai.belmetor.library.networkinterception.okhttp.model.OkHttpNetworkLogModel
import ai.belmetor.library.networkinterception.util.lcContentLength
import ai.belmetor.library.networkinterception.util.lcContentType
import ai.belmetor.library.networkinterception.util.toLowerCaseKeys
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Filler implementation for converting NetworkLogModel to APMNetworkLog.
 * This maps data from the v2 model to APM's data structure.
 */
class APMNetworkLogFiller(
    private val okHttpEventMapper: Mapper<List<OkHttpEvent>, Array<TimeCapture?>>,
    private val okHttpLatencySpansMapper: Mapper<Array<TimeCapture?>, String>,
    private val sessionHandler: SessionHandler,
) : Filler<APMNetworkLog, NetworkLogModel> {

    companion object {
        private const val TAG = "BELMETOR-APM"
    }

    /**
     * Writes into the given log in place; errors raised while populating are caught inside
     * populate.
     */
    override fun fill(log: APMNetworkLog, model: NetworkLogModel) {
        log.populate(model)
    }

    /**
     * Runs as an extension on the target log, so bare property names below write into that log.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod", "NestedBlockDepth", "TooGenericExceptionCaught")
    fun APMNetworkLog.populate(from: NetworkLogModel) {
        try {
            // Keeps any session id already on the log and only asks the session handler when it is
            // null.
            this.sessionId = this.sessionId ?: sessionHandler.getCurrentSession()?.id

            // The model's start is in milliseconds and the log's is in microseconds, e.g. 1_500 ms
            // becomes 1_500_000.
            this.startTime = TimeUnit.MILLISECONDS.toMicros(from.startTimestampMs)
            this.url = from.url

            // Converts microseconds to milliseconds with truncation, so 2_999 microseconds becomes
            // 2 ms.
            this.totalDuration = TimeUnit.MICROSECONDS.toMillis(from.durationMus)

            this.modified = from.userModified

            // Generic request fields come first so the protocol step below can keep or default the
            // content type they set.
            from.request?.let { request ->
                applyRequestModel(request)

                // Only GraphQL and gRPC requests get extra fields; any other request type passes
                // through unchanged.
                when (request) {
                    is GqlNetworkLogRequestModel -> applyGqlRequestModel(request)
                    is GrpcNetworkLogRequestModel -> applyGrpcRequestModel(request)
                }
            }

            // Mirrors the request path: generic fields first, then GraphQL or gRPC extras, with
            // other types left as is.
            from.response?.let { response ->
                applyResponseModel(response)

                when (response) {
                    is GqlNetworkLogResponseModel -> applyGqlResponseModel(response)
                    is GrpcNetworkLogResponseModel -> applyGrpcResponseModel(response)
                }
            }

            // Runs after request and response so its span timings can widen the start time and
            // duration set above.
            if (from is OkHttpNetworkLogModel) {
                applyOkHttpModel(from)
            }

            // Goes last because it checks errorMessage, which the response step may have filled.
            from.injectableHeaders?.let { applyW3CTraceIdInfo(it) }
        } catch (e: Throwable) {
            // Report the failure instead of propagating it
            val message = constructErrorMessage(null, e)
            InstabugCore.reportError(e, message)
            BelmetorSDKLogger.e(TAG, message, e)
        }
    }

    /**
     * Called for every request model, before any GraphQL or gRPC step.
     */
    @Suppress("ComplexCondition", "TooGenericExceptionCaught")
    private fun APMNetworkLog.applyRequestModel(model: NetworkLogRequestModel) {
        try {
            method = model.method
            // A missing content length becomes 0, which the header check below treats as unset.
            requestBodySize = model.contentLength ?: 0L
            model.headers?.toLowerCaseKeys()?.let {
                requestContentType = it.lcContentType()
                if (requestBodySize == 0L) { // if it wasn't set yet or it's 0
                    // Fallback order is model length, then header length, then 0; a null model
                    // length with a header of 512 gives 512.
                    requestBodySize = it.lcContentLength() ?: 0
                }
            }
            // An empty header map is stored as null rather than as an empty JSON object string.
            requestHeaders = model.headers?.takeIf { it.isNotEmpty() }?.let {
                JSONObject(it).toString()
            }
        } catch (e: Throwable) {
            // Report the failure instead of propagating it
            val message = constructErrorMessage(null, e)
            InstabugCore.reportError(e, message)
            BelmetorSDKLogger.e(TAG, message, e)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun APMNetworkLog.applyResponseModel(model: NetworkLogResponseModel) {
        try {
            // A missing response code is stored as 0.
            responseCode = model.responseCode ?: 0
            // As on the request side, 0 means no size yet and lets the header supply one.
            responseBodySize = model.contentLength ?: 0
            model.headers?.toLowerCaseKeys()?.let {
                responseContentType = it.lcContentType()
                if (responseBodySize == 0L) { // if it wasn't set yet or it's 0
                    responseBodySize = it.lcContentLength() ?: 0
                }
            }
            // A thrown client-side exception is recorded by its class name, e.g. an IOException
            // gives "IOException"; the plain message is used only when there is no throwable or
            // its class has no simple name, as with an anonymous class.
            errorMessage = model.clientSideThrowable?.let {
                it::class.simpleName ?: model.clientSideErrorMessage
            } ?: model.clientSideErrorMessage
            responseHeaders = model.headers?.takeIf { it.isNotEmpty() }?.let {
                JSONObject(it).toString()
            }
        } catch (e: Throwable) {
            // Report the failure instead of propagating it
            val message = constructErrorMessage(null, e)
            InstabugCore.reportError(e, message)
            BelmetorSDKLogger.e(TAG, message, e)
        }
    }

    private fun APMNetworkLog.applyGqlRequestModel(model: GqlNetworkLogRequestModel) {
        this.graphQlQueryName = model.query
    }

    private fun APMNetworkLog.applyGqlResponseModel(model: GqlNetworkLogResponseModel) {
        // Only a flag is kept, so every GraphQL server error gets the same fixed text and a
        // non-error response sets null.
        this.serverSideErrorMessage = if (model.isServerError) "GraphQLError" else null
    }

    private fun APMNetworkLog.applyGrpcRequestModel(model: GrpcNetworkLogRequestModel) {
        grpcMethodName = model.grpcMethod
        // Default only: a content type taken from the request headers takes precedence.
        this.requestContentType = this.requestContentType ?: "application/grpc"
    }

    private fun APMNetworkLog.applyGrpcResponseModel(model: GrpcNetworkLogResponseModel) {
        // A missing code becomes -1, which the content-type default below reads as no client
        // error.
        clientErrorCode = model.clientErrorCode ?: -1
        serverSideErrorMessage = model.serverErrorMessage
        // apply default grpc content-type if no content-type header set and the network call was successful
        this.responseContentType = this.responseContentType ?: "application/grpc".takeIf {
            // So code -1 without a header gets the gRPC default, while code 3 without a header
            // leaves the content type null.
            clientErrorCode == -1
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun APMNetworkLog.applyOkHttpModel(model: OkHttpNetworkLogModel) {
        try {
            model.events?.let {
                // The mapped captures are used twice: serialized into the latency spans string and
                // scanned for start and duration bounds.
                val spans = okHttpEventMapper.map(it)
                this.latencySpansJsonString = okHttpLatencySpansMapper.map(spans)
                applyTimeCaptures(spans)
            }
        } catch (e: Throwable) {
            // Report the failure instead of propagating it
            val message = constructErrorMessage(null, e)
            InstabugCore.reportError(e, message)
            BelmetorSDKLogger.e(TAG, message, e)
        }
    }

    private fun APMNetworkLog.applyTimeCaptures(timeCaptures: Array<TimeCapture?>) {
        // Index 0 is the reference span; if it is null no timing changes, and an empty array
        // throws here and is reported by applyOkHttpModel's catch.
        val firstSpan = timeCaptures[0] ?: return
        // Keeps the smaller of the existing start and the first span's timestamp, e.g. 1_000 and
        // 900 give 900; with no existing start the span's value is used.
        this.startTime = this.startTime?.let { min(it, firstSpan.timeStampMus) } ?: firstSpan.timeStampMus

        // Null entries fall back to the first span's nanos so they cannot raise the maximum.
        val latestSpanNano = timeCaptures.maxOf { it?.timeNano ?: firstSpan.timeNano }
        // Reach from the first to the latest capture, e.g. 5_000_000 ns to 80_000_000 ns gives 75
        // ms.
        val furthestLatestSpanDuration = TimeUnit.NANOSECONDS.toMillis(latestSpanNano - firstSpan.timeNano)
        // Duration only grows: a model duration of 60 ms and a span reach of 75 ms yields 75.
        this.totalDuration = max(this.totalDuration, furthestLatestSpanDuration)
    }

    private fun APMNetworkLog.applyW3CTraceIdInfo(injectableHeaders: NetworkLogW3CExternalTraceIdInfo) {
        if (this.errorMessage.isNullOrBlank()) { // only inject if no other errors occurred
            // All six trace fields are written together, so either every one reflects these
            // headers or none is touched.
            this.w3CTraceIdCaptured = injectableHeaders.isCaptured
            this.generatedW3CPid = injectableHeaders.pid
            this.generatedW3CTimestampSeconds = injectableHeaders.timestampSeconds
            this.fullyGeneratedW3CTraceId = injectableHeaders.fullyGeneratedId
            this.syncableGeneratedW3CTraceId = injectableHeaders.syncableGeneratedTraceId
            this.syncableCapturedW3CTraceId = injectableHeaders.syncableCapturedTraceId
        }
    }
}
