/*
 * Stores app flows in three core-database tables: flows, their attributes, and links from each
 * flow to the APM sessions it belongs to. Every public call runs inside attempt, which logs and
 * reports any exception and returns a fallback (-1, 0, null, an empty list or Unit) instead of
 * throwing. Updates, attribute changes and name counts touch only running rows, those whose
 * end_time and value are both null, within one app launch. Reads for upload return only flows with
 * should_log set, with their attributes merged in.
 */
package ai.belmetor.apm.appflow.handler

import ai.belmetor.apm.appflow.map.FlowAttributeMapper
import ai.belmetor.apm.appflow.map.FlowEntityMapper
import ai.belmetor.apm.appflow.map.FlowSessionMapper
import ai.belmetor.apm.appflow.model.FlowModel
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import android.content.ContentValues
import android.database.Cursor

/**
 * The flow cache in the core database: flows, their attributes and the APM sessions each flow
 * belongs to. A flow runs while it has neither an end time nor an end reason.
 */
class DefaultEventHandler(
    private val databaseManager: DatabaseManager,
    private val logger: InternalApmLogger,
    private val mapper: FlowEntityMapper,
    private val attributeMapper: FlowAttributeMapper,
    private val sessionMapper: FlowSessionMapper,
) : EventHandler {

    /**
     * Each access asks databaseManager for the database again; no handle is kept in a field.
     */
    private val database get() = databaseManager.openDatabase()

    /**
     * runCatching catches any Throwable from the block, so a database failure becomes the fallback
     * instead of reaching the flow use cases.
     */
    private fun <T> attempt(action: String, fallback: T, block: () -> T): T = runCatching(block).onFailure {
        val message = "App flows database error: $action"
        logger.logError(message, it)
        IBGDiagnostics.reportNonFatal(it, message)
    }.getOrDefault(fallback)

    /**
     * A null cursor gives null; otherwise use closes the cursor once read has consumed it.
     */
    private fun <T> query(table: String, columns: Array<String>?, selection: String, args: Array<String>, read: (Cursor) -> T): T? =
        database.query(table, columns, selection, args, null, null, null)?.use(read)

    /**
     * A null cursor and an empty one both count as 0.
     */
    private fun count(table: String, selection: String, args: Array<String>) =
        query(table, arrayOf("COUNT(*)"), selection, args) { if (it.moveToFirst()) it.getInt(0) else 0 } ?: 0

    /**
     * RUNNING is appended, so finished flows are never changed; args fill only the placeholders in
     * selection.
     */
    private fun updateRunning(values: ContentValues, selection: String, args: Array<String>) =
        database.update(FLOWS, values, "$selection AND $RUNNING", args)

    /**
     * The link row is written only when the insert returned a row id and the flow already has an
     * APM session; a failed insert returns -1.
     */
    override fun insertFlow(flow: FlowModel): Long = attempt("insert flow", -1L) {
        database.insert(FLOWS, null, mapper.toValues(flow)).also { id ->
            if (id != -1L && flow.sessionId != null) link(id, flow.sessionId)
        }
    }

    /**
     * True only when the insert returned a row id; linkSession counts these.
     */
    private fun link(flowId: Long, sessionId: String) = database.insert(
        LINKS,
        null,
        ContentValues().apply {
            put("flow_id", flowId)
            put("session_id", sessionId)
        },
    ) != -1L

    /**
     * Links every running flow of the launch to sessionId and returns how many links were written;
     * three running flows with one failed link insert give 2.
     */
    override fun linkSession(sessionId: String, appLaunchId: String): Int = attempt("link session", 0) {
        val running = query(FLOWS, arrayOf("id"), "app_launch_id = ? AND $RUNNING", arrayOf(appLaunchId)) { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getLong(0)) }
        }.orEmpty()
        running.count { link(it, sessionId) }
    }

    override fun linkNewSession(sessionId: String, appLaunchId: String) = linkSession(sessionId, appLaunchId)

    override fun countFlowsForSession(sessionId: String) =
        attempt("count session flows", 0) { count(LINKS, "session_id = ?", arrayOf(sessionId)) }

    /**
     * With limit 2 and links to flows 4, 7 and 9, the link to 4 is deleted and 1 is returned; in
     * SQLite a negative LIMIT means no limit, so nothing is deleted then.
     */
    override fun trimToRequestLimit(sessionId: String, limit: Int): Int = attempt("trim to request limit", 0) {
        // The session keeps its newest flows; the others leave the session, not the store.
        database.delete(
            LINKS,
            "session_id = ? AND flow_id NOT IN (SELECT flow_id FROM $LINKS WHERE session_id = ? ORDER BY flow_id DESC LIMIT ?)",
            arrayOf(sessionId, sessionId, limit.toString()),
        )
    }

    /**
     * With limit 2, flows 1 to 5 and only flow 1 linked to the session, flows 2 and 3 are deleted:
     * 4 and 5 are the newest and 1 is kept by its link.
     */
    override fun trimToStoreLimit(sessionId: String, limit: Int): Int = attempt("trim to store limit", 0) {
        // The store keeps its newest flows and every flow of the given session; attributes and
        // session links of a dropped flow go with it.
        database.delete(
            FLOWS,
            "id NOT IN (SELECT id FROM $FLOWS ORDER BY id DESC LIMIT ?) AND id NOT IN (SELECT flow_id FROM $LINKS WHERE session_id = ?)",
            arrayOf(limit.toString(), sessionId),
        )
    }

    /**
     * Ends every running flow of that name in the launch, not only the newest, and returns the
     * number of rows changed.
     */
    override fun setFlowEndTime(name: String, endTimeMicro: Long, appLaunchId: String) = attempt("end flow", 0) {
        updateRunning(ContentValues().apply { put("end_time", endTimeMicro) }, BY_NAME, arrayOf(name, appLaunchId))
    }

    /**
     * Writing value takes each running flow of the launch out of RUNNING, ending it with a reason
     * and no end_time.
     */
    override fun markLongFlows(appLaunchId: String, value: Int) = attempt("end idle flows", 0) {
        updateRunning(ContentValues().apply { put("value", value) }, "app_launch_id = ?", arrayOf(appLaunchId))
    }

    /**
     * A value also ends the flow, since RUNNING requires value to be null.
     */
    override fun setFlowValue(name: String, value: Int, appLaunchId: String) = attempt("set flow value", 0) {
        updateRunning(ContentValues().apply { put("value", value) }, BY_NAME, arrayOf(name, appLaunchId))
    }

    override fun addAttribute(name: String, key: String, value: String, appLaunchId: String): Long = attempt("add attribute", -1L) {
        // MAX(id) gives one row holding null when nothing matches; the isNull check turns that
        // into -1 without inserting an attribute.
        val flowId = query(FLOWS, arrayOf("MAX(id)"), "$BY_NAME AND $RUNNING", arrayOf(name, appLaunchId)) {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        } ?: return@attempt -1L
        database.insert(
            ATTRIBUTES,
            null,
            ContentValues().apply {
                put("flow_id", flowId)
                put("attribute_key", key)
                put("attribute_value", value)
            },
        )
    }

    /**
     * Changes the value under that key on every running flow of that name; the args follow the
     * placeholder order key, name, launch.
     */
    override fun updateAttribute(name: String, key: String, value: String, appLaunchId: String) = attempt("update attribute", 0) {
        database.update(
            ATTRIBUTES,
            ContentValues().apply { put("attribute_value", value) },
            "attribute_key = ? AND $OF_RUNNING_FLOW",
            arrayOf(key, name, appLaunchId),
        )
    }

    override fun removeAttribute(name: String, key: String, appLaunchId: String) = attempt("remove attribute", 0) {
        database.delete(ATTRIBUTES, "attribute_key = ? AND $OF_RUNNING_FLOW", arrayOf(key, name, appLaunchId))
    }

    override fun countAttributes(name: String, appLaunchId: String) =
        attempt("count attributes", 0) { count(ATTRIBUTES, OF_RUNNING_FLOW, arrayOf(name, appLaunchId)) }

    override fun countByName(name: String, appLaunchId: String) =
        attempt("count flows", 0) { count(FLOWS, "$BY_NAME AND $RUNNING", arrayOf(name, appLaunchId)) }

    override fun clear() = attempt("clear", Unit) {
        listOf(ATTRIBUTES, LINKS, FLOWS).forEach { database.delete(it, null, null) }
    }

    override fun getFlowsForSession(sessionId: String): List<FlowModel> = attempt("read session flows", emptyList()) {
        val selection = "id IN (SELECT flow_id FROM $LINKS WHERE session_id = ?) AND should_log = 1"
        // Sorted by id, oldest first; the attribute query repeats the same selection with its one
        // placeholder, so only attributes of these flows are read.
        val flows = query(FLOWS, null, selection, arrayOf(sessionId), mapper::fromCursor).orEmpty().sortedBy { it.id }
        val attributes = query(
            ATTRIBUTES,
            arrayOf("flow_id", "attribute_key", "attribute_value"),
            "flow_id IN (SELECT id FROM $FLOWS WHERE $selection)",
            arrayOf(sessionId),
            attributeMapper::fromCursor,
        ).orEmpty()
        // A flow with no attribute rows keeps its empty map.
        flows.map { flow -> attributes[flow.id]?.let { flow.copy(attributes = it) } ?: flow }
    }

    override fun clearFlows(appLaunchId: String) {
        // Deletes every flow of the launch, running or not; the deleted count is dropped.
        attempt("clear launch flows", 0) { database.delete(FLOWS, "app_launch_id = ?", arrayOf(appLaunchId)) }
    }

    override fun setFlowState(state: Int, shouldLog: Boolean?, appLaunchId: String) = attempt("set flow state", 0) {
        val values = ContentValues().apply {
            put("state", state)
            // state is always written; should_log only when given, so null keeps each row's
            // current setting.
            shouldLog?.let { put("should_log", if (it) 1 else 0) }
        }
        updateRunning(values, "app_launch_id = ?", arrayOf(appLaunchId))
    }

    override fun setFlowsEnabled(enabled: Boolean, appLaunchId: String) = attempt("enable flows", 0) {
        updateRunning(ContentValues().apply { put("should_log", if (enabled) 1 else 0) }, "app_launch_id = ?", arrayOf(appLaunchId))
    }

    override fun getSessionsWithoutRunningFlows(sessionIds: List<String>, appLaunchId: String): List<String>? = attempt("read session readiness", null) {
        // An empty list is returned as is, which also avoids an empty IN () clause.
        if (sessionIds.isEmpty()) return@attempt sessionIds
        val marks = sessionIds.joinToString(",") { "?" }
        // One placeholder per id follows the launch id; ids a, b and c with a running flow started
        // in b give a and c. A database error gives null, not the input list.
        val busy = query(
            FLOWS,
            arrayOf("core_session_id"),
            "app_launch_id = ? AND $RUNNING AND core_session_id IN ($marks)",
            arrayOf(appLaunchId) + sessionIds,
            sessionMapper::fromCursor,
        ).orEmpty().toSet()
        sessionIds.filterNot(busy::contains)
    }

    companion object {
        const val FLOWS = "apm_app_flows"
        const val ATTRIBUTES = "apm_app_flow_attributes"
        const val LINKS = "apm_app_flow_sessions"
        /**
         * A flow ends through either column: end_time for a normal end, value for an end reason.
         */
        private const val RUNNING = "end_time IS NULL AND value IS NULL"
        private const val BY_NAME = "name = ? AND app_launch_id = ?"
        /**
         * Takes the two BY_NAME args, name then launch id, after any args for placeholders before
         * it.
         */
        private const val OF_RUNNING_FLOW = "flow_id IN (SELECT id FROM $FLOWS WHERE $BY_NAME AND $RUNNING)"
    }
}
