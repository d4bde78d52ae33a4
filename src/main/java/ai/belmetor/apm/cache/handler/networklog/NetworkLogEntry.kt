/*
 * Maps [APMNetworkLog] to and from rows of the network logs table. The [texts] and [longs] lists
 * pair each column with its property and are used by both [toContentValues] and [fromCursor], so a
 * pair added to a list is written and read back alike. The remaining columns are handled one by
 * one in both methods, which must be kept in step. Attributes are stored as a JSON object string.
 */
package ai.belmetor.apm.cache.handler.networklog

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.model.DefaultAPMNetworkLog
import android.content.ContentValues
import android.database.Cursor
import org.json.JSONObject
import kotlin.reflect.KMutableProperty1

/**
 * The network-logs table: one column per stored field of [APMNetworkLog]. Bodies are not stored.
 */
internal object NetworkLogEntry {
    /**
     * Read by [NetworkLogDbHandlerImpl] to build its queries and deletes.
     */
    const val TABLE = "apm_network_logs"
    const val ID = "id"
    const val SESSION_ID = "session_id"
    private const val ATTRIBUTES = "attributes"

    /**
     * Text columns are read with getString, so a null column gives a null property.
     */
    private val texts: List<Pair<String, KMutableProperty1<APMNetworkLog, String?>>> = listOf(
        "url" to APMNetworkLog::url, "method" to APMNetworkLog::method,
        "request_headers" to APMNetworkLog::requestHeaders, "response_headers" to APMNetworkLog::responseHeaders,
        "request_content_type" to APMNetworkLog::requestContentType,
        "response_content_type" to APMNetworkLog::responseContentType,
        "error_message" to APMNetworkLog::errorMessage, "radio" to APMNetworkLog::radio,
        "carrier" to APMNetworkLog::carrier, "graphql_query_name" to APMNetworkLog::graphQlQueryName,
        "server_side_error_message" to APMNetworkLog::serverSideErrorMessage,
        "grpc_method_name" to APMNetworkLog::grpcMethodName, "latency_spans" to APMNetworkLog::latencySpansJsonString,
        "w3c_fully_generated_id" to APMNetworkLog::fullyGeneratedW3CTraceId,
        "w3c_syncable_generated_id" to APMNetworkLog::syncableGeneratedW3CTraceId,
        "w3c_syncable_captured_id" to APMNetworkLog::syncableCapturedW3CTraceId,
    )

    /**
     * Nullable long columns: written as null when the property is null and read back as null from
     * a null column.
     */
    private val longs: List<Pair<String, KMutableProperty1<APMNetworkLog, Long?>>> = listOf(
        "start_time" to APMNetworkLog::startTime, "external_trace_id" to APMNetworkLog::externalTraceId,
        "external_trace_start_millis" to APMNetworkLog::externalTraceStartTimestampMillis,
        "w3c_generated_pid" to APMNetworkLog::generatedW3CPid,
        "w3c_generated_timestamp_seconds" to APMNetworkLog::generatedW3CTimestampSeconds,
    )

    fun toContentValues(log: APMNetworkLog, sessionId: String) = ContentValues().apply {
        put(SESSION_ID, sessionId)
        texts.forEach { (column, property) -> put(column, property.get(log)) }
        longs.forEach { (column, property) -> put(column, property.get(log)) }
        put("response_code", log.responseCode)
        put("client_error_code", log.clientErrorCode)
        put("total_duration", log.totalDuration)
        put("request_body_size", log.requestBodySize)
        put("response_body_size", log.responseBodySize)
        // Booleans go in as ContentValues booleans and are read back by comparing the stored
        // integer with 1.
        put("executed_in_background", log.executedInBackground)
        put("modified", log.modified)
        put("w3c_captured", log.w3CTraceIdCaptured)
        // A null attributes map leaves the column null, which [fromCursor] turns back into null
        // attributes, not an empty map.
        put(ATTRIBUTES, log.attributes?.let { attributesJson(it).toString() })
    }

    /** A null value stays in the object as JSON null. */
    fun attributesJson(attributes: Map<String, String?>): JSONObject =
        JSONObject().apply { attributes.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

    fun fromCursor(cursor: Cursor): APMNetworkLog = DefaultAPMNetworkLog().apply {
        fun index(column: String) = cursor.getColumnIndexOrThrow(column)
        // Checks the column for SQL null first, so a null column gives null rather than a number.
        fun long(column: String): Long? = index(column).takeUnless(cursor::isNull)?.let(cursor::getLong)
        id = cursor.getLong(index(ID))
        sessionId = cursor.getString(index(SESSION_ID))
        texts.forEach { (column, property) -> property.set(this, cursor.getString(index(column))) }
        longs.forEach { (column, property) -> property.set(this, long(column)) }
        responseCode = cursor.getInt(index("response_code"))
        clientErrorCode = cursor.getInt(index("client_error_code"))
        totalDuration = cursor.getLong(index("total_duration"))
        requestBodySize = cursor.getLong(index("request_body_size"))
        responseBodySize = cursor.getLong(index("response_body_size"))
        executedInBackground = cursor.getInt(index("executed_in_background")) == 1
        modified = cursor.getInt(index("modified")) == 1
        // Kept nullable: a null column stays null, 1 gives true and any other number gives false.
        w3CTraceIdCaptured = long("w3c_captured")?.let { it == 1L }
        // JSON null becomes a null value, so {"a":"x","b":null} reads back as a to x and b to
        // null; other JSON values become their string form.
        attributes = cursor.getString(index(ATTRIBUTES))?.let { JSONObject(it) }?.let { json ->
            json.keys().asSequence().associateWith { key -> json.opt(key).takeIf { it != JSONObject.NULL }?.toString() }
        }
    }
}
