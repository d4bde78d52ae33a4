/*
 * Converts a 16-slot array of time captures into a JSON array string of named latency spans, or
 * null when every slot is empty. map adds the DNS, connect, TLS, request, server and response
 * spans in that order. For each span, the start and the end are the first non-null slot in an
 * ordered list of candidate indices. A span with no start is left out. A span with no end, or
 * whose end is the same instant as the completion slot, is flagged as failed.
 */
package ai.belmetor.apm.networkinterception.v2.latencyspans

import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.model.TimeCapture
import org.json.JSONArray
import org.json.JSONObject

internal class NetworkLatencySpanMapper : Mapper<Array<TimeCapture?>, String> {

    /**
     * The index constants are slots of the capture array and must match the layout the array was
     * filled with. Slot 0 is never used as a span start or end, and slot DNS_END - 1 serves as the
     * DNS start.
     */
    companion object {
        private const val NAME_KEY = "n"
        private const val START_MICROS_KEY = "st_mus"
        private const val DURATION_MICROS_KEY = "dur_mus"
        private const val FAILED_KEY = "fail"

        private const val SPAN_DNS = "dns_lkp"
        private const val SPAN_CONNECT = "cnct_hs"
        private const val SPAN_TLS = "tls"
        private const val SPAN_REQUEST = "u_rq"
        private const val SPAN_SERVER = "srv_prc"
        private const val SPAN_RESPONSE = "d_rt"

        //region Capture Indexes
        // General
        private const val DNS_END = 2

        // Connect span capture indices
        private const val CONNECT_START = 3
        private const val TLS_START = 4
        private const val TLS_END = 5
        private const val CONNECT_END = 6
        private const val REQUEST_START = 7

        // Request span capture indices
        private const val REQUEST_END = 8
        private const val RESPONSE_START = 9

        // Response span capture indices
        private const val RESPONSE_END = 10
        private const val SERVER_START = 11
        private const val SERVER_END = 12
        private const val BODY_START = 13
        private const val BODY_END = 14
        private const val COMPLETED = 15
        //endregion
    }

    /**
     * True when the response-start slot is filled, the response-end slot is empty and completion
     * was recorded. In that case the request span ends at completion and the server span is
     * dropped.
     */
    private fun Array<TimeCapture?>.isRequestSentOnly(): Boolean {
        return this.getOrNull(RESPONSE_START) != null &&
                this.getOrNull(RESPONSE_END) == null &&
                this.getOrNull(COMPLETED) != null
    }

    /**
     * The same test applied to the body slots. When it is true, the response span ends at
     * completion instead of at the body end or server end.
     */
    private fun Array<TimeCapture?>.isDownloadIncomplete(): Boolean {
        return this.getOrNull(BODY_START) != null &&
                this.getOrNull(BODY_END) == null &&
                this.getOrNull(COMPLETED) != null
    }

    override fun map(from: Array<TimeCapture?>): String? {
        // The loop only checks whether any slot is non-null: the first one found builds and
        // returns the whole result, so an all-null or empty array yields null.
        for (capture in from) {
            capture ?: continue
            JSONArray().apply {
                try {
                    addDnsSpan(from)
                    addConnectSpan(from)
                    addTlsSpan(from)
                    addRequestSpan(from)
                    addServerSpan(from)
                    addResponseSpan(from)
                } catch (error: Throwable) {
                    // A throw in one span skips the spans after it, but spans already put stay in
                    // the array and are still returned.
                    IBGDiagnostics.reportNonFatal(
                        error,
                        "Failed to map network latency spans due to an error: ${error.message}"
                    )
                }
                return toString()
            }
        }

        return null
    }

    /**
     * Example: slot 1 is filled, slot 2 is empty and completion is present, so the end falls back
     * to completion and markFailIfSameAsEnd flags the span as failed.
     */
    private fun JSONArray.addDnsSpan(captures: Array<TimeCapture?>): JSONArray? = addSpan(
        name = SPAN_DNS,
        captures = captures,
        startAt = intArrayOf(DNS_END - 1),
        endAt = intArrayOf(DNS_END, COMPLETED),
    )

    /**
     * When a TLS start is present, it ends the connect span, so connect covers only the part
     * before TLS.
     */
    private fun JSONArray.addConnectSpan(captures: Array<TimeCapture?>): JSONArray? = addSpan(
        name = SPAN_CONNECT,
        captures = captures,
        startAt = intArrayOf(CONNECT_START),
        endAt = intArrayOf(TLS_START, CONNECT_END, COMPLETED),
    )

    private fun JSONArray.addTlsSpan(captures: Array<TimeCapture?>): JSONArray? = addSpan(
        name = SPAN_TLS,
        captures = captures,
        startAt = intArrayOf(TLS_START),
        endAt = intArrayOf(TLS_END, COMPLETED),
    )

    private fun JSONArray.addRequestSpan(captures: Array<TimeCapture?>): JSONArray? = addSpan(
        name = SPAN_REQUEST,
        captures = captures,
        startAt = intArrayOf(REQUEST_START),
        endAt =
            if (captures.isRequestSentOnly()) {
                intArrayOf(COMPLETED)
            } else {
                intArrayOf(
                    RESPONSE_END,
                    REQUEST_END,
                    COMPLETED,
                )
            },
    )

    private fun JSONArray.addResponseSpan(captures: Array<TimeCapture?>): JSONArray? = addSpan(
        name = SPAN_RESPONSE,
        captures = captures,
        startAt = intArrayOf(SERVER_START),
        endAt =
            if (captures.isDownloadIncomplete()) {
                intArrayOf(COMPLETED)
            } else {
                intArrayOf(
                    BODY_END,
                    SERVER_END,
                    COMPLETED,
                )
            },
    )

    /**
     * With request-sent-only, the empty start list makes findFirstCapture return null, so
     * createSpanObject drops the server span entirely.
     */
    private fun JSONArray.addServerSpan(captures: Array<TimeCapture?>): JSONArray? = addSpan(
        name = SPAN_SERVER,
        captures = captures,
        startAt =
            if (captures.isRequestSentOnly()) {
                intArrayOf()
            } else {
                intArrayOf(RESPONSE_END, REQUEST_END)
            },
        endAt = intArrayOf(SERVER_START, COMPLETED),
    )

    /**
     * Returns the array after put, or null when the span was dropped; no caller uses the value.
     */
    private fun JSONArray.addSpan(
        name: String,
        captures: Array<TimeCapture?>,
        startAt: IntArray,
        endAt: IntArray,
    ): JSONArray? =
        buildSpan(
            name = name,
            captures = captures,
            startAt = startAt,
            endAt = endAt,
        )?.let {
            this.put(it)
        }

    private fun buildSpan(
        name: String,
        captures: Array<TimeCapture?>,
        startAt: IntArray,
        endAt: IntArray,
    ): JSONObject? = createSpanObject(
        spanName = name,
        captures = captures,
        start = captures.findFirstCapture(startAt),
        end = captures.findFirstCapture(endAt),
    )

    /**
     * Indices are tried in the given order, so earlier entries take priority; an empty list gives
     * null.
     */
    private fun Array<TimeCapture?>.findFirstCapture(indices: IntArray): TimeCapture? {
        val captureIndex = indices.firstOrNull { this[it] != null }
        return captureIndex?.let { this[it] }
    }

    private fun createSpanObject(
        spanName: String,
        captures: Array<TimeCapture?>,
        start: TimeCapture?,
        end: TimeCapture?,
    ): JSONObject? {
        // A missing start drops the span altogether instead of emitting a failed one.
        if (start == null) {
            return null
        }

        return JSONObject().also { span ->
            span.put(NAME_KEY, spanName)
            span.put(START_MICROS_KEY, start.timeStampMus)

            if (end != null) {
                // The duration is the difference of the timeMus values, while the start field is
                // written from timeStampMus.
                span.put(DURATION_MICROS_KEY, end.timeMus - start.timeMus)
                captures.markFailIfSameAsEnd(end, span)
            } else {
                span.put(DURATION_MICROS_KEY, 0)
                span.put(FAILED_KEY, true)
            }
        }
    }

    private fun Array<TimeCapture?>.markFailIfSameAsEnd(
        end: TimeCapture,
        span: JSONObject,
    ): Boolean {
        // The match is by timeNano, so an end taken from the completion fallback, or any end slot
        // holding the same instant as completion, marks the span as failed. With no completion
        // slot, nothing is flagged.
        val isFailed = this.getOrNull(COMPLETED)?.let { lastCapture ->
            end.timeNano == lastCapture.timeNano
        } == true
        if (isFailed) {
            span.put(FAILED_KEY, true)
        }

        return isFailed
    }
}
