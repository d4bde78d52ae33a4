/*
 * Stores UI traces and their screen loadings in SQLite and reads ended traces back with everything
 * they carry. A trace is inserted with a NULL duration when it starts and is updated with its end
 * data later. Reads and the invalid-trace cleanup use that NULL to tell running traces from ended
 * ones. Every statement goes through withDb, which turns a missing database or a thrown exception
 * into a default result. getUiTraces joins each trace, by its id, to its screen loadings, the
 * screen rendering cache and the web view trace handler.
 */
package ai.belmetor.apm.cache.handler.uitrace

import ai.belmetor.apm.cache.model.LaunchTiming
import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.screenrendering.cache.ScreenRenderingCache
import ai.belmetor.apm.screenrendering.di.ScreenRenderingDi
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import android.content.ContentValues
import android.database.Cursor
import org.json.JSONObject

private const val TRACES = "apm_ui_traces"
private const val LOADINGS = "apm_ui_loading"

open class UiTraceCacheHandlerImpl(
    private val databaseManager: () -> DatabaseManager?,
    private val screenRenderingCache: () -> ScreenRenderingCache?,
) : UiTraceCacheHandler {
    /** The hub's instance: the core database and the screen rendering cache of the module. */
    constructor() : this({ ApmServiceLocator.getDatabaseManager() }, { ScreenRenderingDi.getCache() })

    /**
     * Gives default when there is no manager, no open database, or the block throws; the exception
     * is reported as non-fatal with the message added to its text.
     */
    private fun <T> withDb(default: T, message: String, block: (SQLiteDatabaseWrapper) -> T): T = try {
        databaseManager()?.openDatabase()?.let(block) ?: default
    } catch (e: Exception) {
        IBGDiagnostics.reportNonFatal(e, "UI traces table: $message")
        default
    }

    /**
     * The columns known once a trace ends; insert writes them too, so update can rewrite the same
     * set.
     */
    private fun endValues(model: ScreenLoadingCacheModel) = ContentValues().apply {
        put("name", model.screenName)
        put("micro_time", model.microTime)
        put("duration", model.duration)
        put("frame_count", model.frameCount)
        put("refresh_rate", model.refreshRate)
        put("low_power", model.lowPowerMode)
    }

    override fun insert(model: ScreenLoadingCacheModel): Long = withDb(-1L, "insert") {
        it.insert(TRACES, null, endValues(model).apply {
            put("id", model.id)
            // Overrides the duration from endValues so the row reads as running: getUiTraces skips
            // it, and duration <= 0 does not match NULL.
            putNull("duration")
            put("session_id", model.sessionId)
            put("title", model.screenTitle)
            put("ts_micro", model.timeStampMicro)
            put("battery_level", model.batteryLevel)
            put("power_save", model.isPowerSaveMode)
            put("orientation", model.screenOrientation)
            put("from_cache", model.isFromCache)
        })
    }

    override fun update(model: ScreenLoadingCacheModel): Int = withDb(0, "update") {
        it.update(TRACES, endValues(model), "id = ?", arrayOf(model.id.toString()))
    }

    override fun countRecords(sessionId: String): Int = withDb(0, "count") { db ->
        db.query(TRACES, arrayOf("COUNT(*)"), "session_id = ?", arrayOf(sessionId), null, null, null)
            ?.use { if (it.moveToFirst()) it.getInt(0) else 0 } ?: 0
    }

    /**
     * Keeps the limit rows with the highest ids in the session. With ids 1, 2 and 3 and a limit of
     * 2, the subquery keeps 3 and 2, and 1 is deleted.
     */
    override fun deleteOverflow(sessionId: String, limit: Long): Int = withDb(0, "trim session") {
        it.delete(
            TRACES,
            "session_id = ? AND id NOT IN (SELECT id FROM $TRACES WHERE session_id = ? ORDER BY id DESC LIMIT ?)",
            arrayOf(sessionId, sessionId, limit.toString())
        )
    }

    override fun removeInvalidTraces(sessionId: String) {
        withDb(0, "remove invalid") { it.delete(TRACES, "session_id = ? AND duration <= 0", arrayOf(sessionId)) }
    }

    override fun trimStore(limit: Long) {
        withDb(0, "trim store") {
            // The same rule as deleteOverflow, applied across every session.
            it.delete(TRACES, "id NOT IN (SELECT id FROM $TRACES ORDER BY id DESC LIMIT ?)", arrayOf(limit.toString()))
        }
    }

    override fun clearAll() {
        withDb(0, "clear") { it.delete(TRACES, null, null) + it.delete(LOADINGS, null, null) }
    }

    override fun insertScreenLoading(timing: LaunchTiming, uiTraceId: Long) {
        insertScreenLoadingRow(timing, uiTraceId)
    }

    /**
     * Tags become one JSON object in stages, and null tags leave the column null. Both withDb's -1
     * and a failed insert end as null.
     */
    override fun insertScreenLoadingRow(timing: LaunchTiming, uiTraceId: Long): Long? = withDb(-1L, "insert screen loading") {
        it.insert(LOADINGS, null, ContentValues().apply {
            put("ui_trace_id", uiTraceId)
            put("start_time", timing.startTimeMicro)
            put("duration", timing.durationMicro)
            put("stages", timing.tags?.let { tags -> JSONObject(tags).toString() })
        })
    }.takeIf { it != -1L }

    override fun clearScreenLoadings() {
        withDb(0, "clear screen loadings") { it.delete(LOADINGS, null, null) }
    }

    override fun getUiTraces(sessionId: String): List<ScreenLoadingCacheModel> = withDb(emptyList(), "read") { db ->
        val traces = db.query(TRACES, null, "session_id = ? AND duration IS NOT NULL", arrayOf(sessionId), null, null, "id")
            ?.use { cursor -> generateSequence { cursor.takeIf { it.moveToNext() }?.let(::toModel) }.toList() }
            .orEmpty()
        // Each trace takes its screen loadings in id order, then the cached screen rendering and
        // web view traces under the same id; a missing cache or handler leaves those null.
        traces.onEach { model ->
            db.query(LOADINGS, null, "ui_trace_id = ?", arrayOf(model.id.toString()), null, null, "id")
                ?.use { cursor -> while (cursor.moveToNext()) model.add(toTiming(cursor)) }
            model.screenRendering = screenRenderingCache()?.getScreenRenderingByTraceId(model.id)
            model.webViews = ApmServiceLocator.getWebViewTraceHandler()?.getTraces(model.id)
        }
    }

    private fun toModel(cursor: Cursor) = ScreenLoadingCacheModel().apply {
        // The id column fills startTime, which is what id returns.
        startTime = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
        sessionId = cursor.getString(cursor.getColumnIndexOrThrow("session_id"))
        screenName = cursor.getString(cursor.getColumnIndexOrThrow("name"))
        screenTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"))
        timeStampMicro = cursor.getLong(cursor.getColumnIndexOrThrow("ts_micro"))
        microTime = cursor.getLong(cursor.getColumnIndexOrThrow("micro_time"))
        duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"))
        batteryLevel = cursor.getInt(cursor.getColumnIndexOrThrow("battery_level"))
        val powerSave = cursor.getColumnIndexOrThrow("power_save")
        // A NULL column stays null rather than becoming false.
        isPowerSaveMode = if (cursor.isNull(powerSave)) null else cursor.getInt(powerSave) == 1
        screenOrientation = cursor.getString(cursor.getColumnIndexOrThrow("orientation"))
        frameCount = cursor.getInt(cursor.getColumnIndexOrThrow("frame_count"))
        refreshRate = cursor.getInt(cursor.getColumnIndexOrThrow("refresh_rate"))
        lowPowerMode = cursor.getInt(cursor.getColumnIndexOrThrow("low_power")) == 1
        isFromCache = cursor.getInt(cursor.getColumnIndexOrThrow("from_cache")) == 1
        // Sets bit 1 in the flags, so hasFlag(1) is true for each trace read from the table.
        addFlag(1)
    }

    private fun toTiming(cursor: Cursor) = LaunchTiming().apply {
        startTimeMicro = cursor.getLong(cursor.getColumnIndexOrThrow("start_time"))
        durationMicro = cursor.getLong(cursor.getColumnIndexOrThrow("duration"))
        // The inverse of the stages write: each key of the JSON object is added back as a tag with
        // its long value.
        cursor.getString(cursor.getColumnIndexOrThrow("stages"))?.let(::JSONObject)?.let { stages ->
            stages.keys().forEach { addTag(it, stages.getLong(it)) }
        }
    }
}
