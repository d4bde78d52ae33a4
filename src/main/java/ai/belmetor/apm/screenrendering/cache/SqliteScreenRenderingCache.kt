/*
 * Stores screen rendering records and their jank frames in SQLite and reads them back. Each jank
 * frame row points to its screen rendering row through ui_rendering_metric_id. The frozen-frame
 * threshold splits those frames into slow and frozen sets, both when reading and when trimming.
 * Every public method opens the database through databaseManager and closes it in a finally block.
 * Errors are caught, logged, reported as non-fatal and turned into a fallback return value.
 */
package ai.belmetor.apm.screenrendering.cache

import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.screenrendering.calculator.FrameMetricsCalculator.Companion.FROZEN_FRAME_TIME_THRESHOLD_MICROS
import ai.belmetor.apm.screenrendering.models.JankFrameCacheModel
import ai.belmetor.apm.screenrendering.models.ScreenRenderingCacheModel
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import android.content.ContentValues
import android.database.Cursor

internal class SqliteScreenRenderingCache(
    private val databaseManager: DatabaseManager,
    private val apmLogger: InternalApmLogger
) :
    ScreenRenderingCache {

    /**
     * Returns the new row id from insert, or -1 if building the values or inserting throws.
     */
    override fun insertScreenRendering(screenRenderingCacheModel: ScreenRenderingCacheModel): Long {
        return try {
            val values = screenRenderingToValues(screenRenderingCacheModel)
            getDatabase().insert("apm_screen_rendering", null, values)
        } catch (e: Exception) {
            reportError(e, "Failed to insert screen rendering metric")
            -1L
        } finally {
            getDatabase().close()
        }
    }

    /**
     * Inserts every frame under the given screen rendering id within one transaction. The returned
     * count includes only the inserts whose id was not -1.
     */
    override fun insertJankFrames(
        jankFrameCacheModels: List<JankFrameCacheModel>,
        screenRenderingId: Long
    ): Int {
        var count = 0
        try {
            getDatabase().beginTransaction()
            for (jankFrame in jankFrameCacheModels) {
                val values = jankFrameToValues(jankFrame, screenRenderingId)
                val id = getDatabase().insert("apm_ui_jank_frames", null, values)
                if (id != -1L) {
                    count += 1
                }
            }
            // This call is reached only when every insert in the loop returned without throwing.
            getDatabase().setTransactionSuccessful()
        } catch (e: Exception) {
            reportError(e, "Failed to insert Jank Frame")
        } finally {
            getDatabase().endTransaction()
            getDatabase().close()
        }
        return count
    }

    /**
     * Reads only the first row that matches the trace id, then attaches that row's slow and frozen
     * jank frames. Returns null when no row matches or the query throws before the model is built.
     */
    override fun getScreenRenderingByTraceId(traceId: Long): ScreenRenderingCacheModel? {
        var screenRenderingCacheModel: ScreenRenderingCacheModel? = null
        var cursor: Cursor? = null
        try {
            val selection = "ui_trace_id = ?"
            val selectionArgs = arrayOf(traceId.toString())

            cursor = getDatabase().query(
                "apm_screen_rendering",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null
            )
            if (cursor != null && cursor.moveToFirst()) {
                screenRenderingCacheModel = cursorToScreenRendering(cursor)
                val screenRenderingId = cursor.getLong(cursor.getColumnIndex("id"))
                // Frames at or above this duration are frozen, shorter ones are slow
                val durationThreshold = FROZEN_FRAME_TIME_THRESHOLD_MICROS
                // With isGreaterOrEqual false, this selects frames shorter than the threshold. A
                // frame whose duration equals the threshold goes to frozenFrames instead.
                screenRenderingCacheModel.slowFrames = fetchJankFrames(
                    screenRenderingId,
                    false,
                    durationThreshold
                )
                screenRenderingCacheModel.frozenFrames = fetchJankFrames(
                    screenRenderingId,
                    true,
                    durationThreshold
                )
            }
        } catch (e: Exception) {
            reportError(e, "Failed to get screen rendering associated with trace $traceId")
        } finally {
            cursor?.close()
            getDatabase().close()
        }
        return screenRenderingCacheModel
    }

    /**
     * Trims one session's jank frames of one kind. With trimEnd true this covers frames at or
     * above durationThreshold, otherwise frames below it. The most recent maxJankFramesPerSession
     * frames by start_time are kept and the rest are deleted. Returns the delete result, or -1 on
     * error.
     */
    override fun deleteJankFramesForSession(
        sessionID: String,
        maxJankFramesPerSession: Long,
        trimEnd: Boolean,
        durationThreshold: Long
    ): Int {
        return try {
            // Find all jank frames for a session using INNER JOIN and take the most recent
            // (maxJankFramesPerSession) ids
            val sub =
                "SELECT F.id " +
                    "FROM apm_ui_jank_frames AS F " +
                    "JOIN apm_screen_rendering AS SR " +
                    "ON F.ui_rendering_metric_id = SR.id " +
                    "JOIN apm_ui_traces AS UI " +
                    "ON SR.ui_trace_id = UI.id " +
                    "WHERE UI.session_id = ? " +
                    "AND F.duration " +
                    (if (trimEnd) ">=" else "<") +
                    " ? " +
                    "ORDER BY F.start_time DESC " +
                    "LIMIT ?".trimIndent()

            // Deletes frames of the session's screen renderings that sit on the chosen side of the
            // threshold and are not among the ids kept by the subquery. Example: max 3 and five
            // frozen frames with start times 1 to 5 keep 3, 4 and 5 and delete 1 and 2.
            val q =
                "ui_rendering_metric_id IN (" +
                    "SELECT SR.id " +
                    "FROM apm_screen_rendering AS SR " +
                    "JOIN apm_ui_traces AS UI " +
                    "ON SR.ui_trace_id = " +
                    "UI.id " +
                    "WHERE UI.session_id = ? " +
                    ") " +
                    "AND duration " +
                    (if (trimEnd) ">=" else "<") +
                    " ? AND " +
                    "id NOT IN ($sub)".trimIndent()

            getDatabase().delete(
                "apm_ui_jank_frames",
                q,
                arrayOf(
                    sessionID,
                    durationThreshold.toString(),
                    sessionID,
                    durationThreshold.toString(),
                    maxJankFramesPerSession.toString()
                )
            )
        } catch (e: Exception) {
            apmLogger.logError("Jank frames table: trim frames per session", e)
            IBGDiagnostics.reportNonFatal(e, "Jank frames table: trim frames per session")
            -1
        } finally {
            getDatabase().close()
        }
    }

    /**
     * Does the same trim as deleteJankFramesForSession but across every session at once. The
     * newest maxJankFramesPerSession frames of the chosen kind are kept in total, not per session.
     */
    override fun deleteJankFrames(
        maxJankFramesPerSession: Long,
        trimEnd: Boolean,
        durationThreshold: Long
    ): Int {
        return try {
            // Take the most recent (maxJankFramesPerSession) jank frame ids across all sessions
            val sub =
                "SELECT id " +
                    "FROM apm_ui_jank_frames AS F " +
                    "WHERE duration " +
                    (if (trimEnd) ">=" else "<") +
                    " ? " +
                    "ORDER BY F.start_time DESC " +
                    "LIMIT ?".trimIndent()

            // Deletes frames on the chosen side of the threshold that are not among the newest ids
            // picked by the subquery. Arguments bind as threshold, threshold, limit.
            val q =
                "duration " +
                    (if (trimEnd) ">=" else "<") +
                    " ? AND " +
                    "id NOT IN ($sub)".trimIndent()

            getDatabase().delete(
                "apm_ui_jank_frames",
                q,
                arrayOf(
                    durationThreshold.toString(),
                    durationThreshold.toString(),
                    maxJankFramesPerSession.toString()
                )
            )
        } catch (e: Exception) {
            reportError(e, "jank frames table: trim frames in all session")
            -1
        } finally {
            getDatabase().close()
        }
    }

    /**
     * Opens the database once and reuses that handle for the statement and the close.
     */
    override fun deleteAllScreenRendering() {
        val db = databaseManager.openDatabase()
        try {
            db.execSQL("DELETE FROM apm_screen_rendering")
        } catch (e: Exception) {
            reportError(e, "screen rendering table: remove all screen rendering objects")
        } finally {
            db.close()
        }
    }

    /**
     * Opens the database through databaseManager on every call. Callers close it in their finally
     * blocks.
     */
    private fun getDatabase(): SQLiteDatabaseWrapper = databaseManager.openDatabase()

    /**
     * Returns the frames of one screen rendering whose duration is at or above the threshold when
     * isGreaterOrEqual is true, otherwise below it. Errors are reported and give back whatever
     * frames were collected before the failure.
     */
    private fun fetchJankFrames(
        screenRenderingId: Long,
        isGreaterOrEqual: Boolean,
        durationThreshold: Long
    ): MutableList<JankFrameCacheModel> {
        var cursor: Cursor? = null
        val jankFrames: MutableList<JankFrameCacheModel> = mutableListOf()
        try {
            val selection =
                "ui_rendering_metric_id = ? AND duration " +
                    (if (isGreaterOrEqual) ">=" else "<") + " ?"
            val selectionArgs = arrayOf(
                screenRenderingId.toString(),
                durationThreshold.toString()
            )

            cursor = getDatabase().query(
                "apm_ui_jank_frames",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null
            )
            // The cursor null check ends the loop right away if the query returned no cursor.
            while (cursor != null && cursor.moveToNext()) {
                jankFrames.add(cursorToJankFrame(cursor))
            }
        } catch (e: Exception) {
            reportError(
                e,
                "Failed to get jank frames for screen rendering $screenRenderingId"
            )
        } finally {
            cursor?.close()
        }
        return jankFrames
    }

    /**
     * Builds the model from the current cursor row by column name. The slow and frozen frame lists
     * are filled in separately by the caller.
     */
    private fun cursorToScreenRendering(cursor: Cursor): ScreenRenderingCacheModel {
        return ScreenRenderingCacheModel(
            cursor.getLong(cursor.getColumnIndex("id")),
            cursor.getLong(cursor.getColumnIndex("ui_trace_id")),
            cursor.getLong(cursor.getColumnIndex("screen_rendering_start_time")),
            cursor.getLong(cursor.getColumnIndex("screen_rendering_duration")),
            cursor.getLong(cursor.getColumnIndex("slow_frames_total_durations")),
            cursor.getLong(cursor.getColumnIndex("frozen_frames_total_durations"))
        )
    }

    private fun cursorToJankFrame(
        cursor: Cursor
    ): JankFrameCacheModel {
        return JankFrameCacheModel(
            cursor.getLong(cursor.getColumnIndex("id")),
            cursor.getLong(cursor.getColumnIndex("ui_rendering_metric_id")),
            cursor.getLong(cursor.getColumnIndex("start_time")),
            cursor.getLong(cursor.getColumnIndex("duration"))
        )
    }

    /**
     * The row id is not put here, since the insert assigns it.
     */
    private fun screenRenderingToValues(screenRenderingCacheModel: ScreenRenderingCacheModel) =
        ContentValues().apply {
            put("ui_trace_id", screenRenderingCacheModel.uiTraceId)
            put(
                "screen_rendering_start_time",
                screenRenderingCacheModel.startTime
            )
            put(
                "screen_rendering_duration",
                screenRenderingCacheModel.duration
            )
            put(
                "slow_frames_total_durations",
                screenRenderingCacheModel.slowFramesTotalDurations
            )
            put(
                "frozen_frames_total_durations",
                screenRenderingCacheModel.frozenFramesTotalDurations
            )
        }

    /**
     * Writes the given screenRenderingId as the foreign key, not any id held by the frame model.
     */
    private fun jankFrameToValues(
        jankFrameCacheModel: JankFrameCacheModel,
        screenRenderingId: Long
    ) =
        ContentValues().apply {
            put("ui_rendering_metric_id", screenRenderingId)
            put("start_time", jankFrameCacheModel.startTime)
            put("duration", jankFrameCacheModel.duration)
        }

    /**
     * A null message gives an empty log text. Otherwise the text is the message with ": " in
     * front. The same text goes to both the logger and the diagnostics report.
     */
    private fun reportError(e: Throwable, message: String?) {
        val logMessage = if (message != null) ": $message" else ""
        apmLogger.logError(logMessage, e)
        IBGDiagnostics.reportNonFatal(e, logMessage)
    }
}
