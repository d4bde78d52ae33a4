/*
 * Converts between FlowModel and rows of the flows table. toValues writes only the start fields,
 * so id, end time, value and state are left to the row's defaults and later updates. fromCursor
 * finds every column by name, so a query must select all the columns it reads.
 */
package ai.belmetor.apm.appflow.map

import ai.belmetor.apm.appflow.model.FlowModel
import android.content.ContentValues
import android.database.Cursor

/** A flow to its row and flow rows back to flows, without attributes. */
class FlowEntityMapper {
    fun toValues(flow: FlowModel) = ContentValues().apply {
        put("name", flow.name)
        put("start_time", flow.timeStampInMicroSecond)
        put("start_mono", flow.monotonicTime)
        put("app_launch_id", flow.appLaunchId)
        put("core_session_id", flow.coreSessionId)
        put("session_id", flow.sessionId)
        // Stored as 1 or 0; fromCursor reads true only for 1.
        put("should_log", if (flow.shouldLog) 1 else 0)
    }

    fun fromCursor(cursor: Cursor): List<FlowModel> = buildList {
        while (cursor.moveToNext()) {
            // A null column reads as null; the caller then defaults start times and id to 0 and a
            // missing state to foreground.
            fun long(column: String) = cursor.getColumnIndexOrThrow(column).let { if (cursor.isNull(it)) null else cursor.getLong(it) }
            fun text(column: String) = cursor.getString(cursor.getColumnIndexOrThrow(column))
            add(
                FlowModel(
                    text("name"), long("start_time") ?: 0, long("start_mono") ?: 0, text("app_launch_id"),
                    text("core_session_id"), text("session_id"), long("should_log") == 1L, long("id") ?: 0,
                    long("end_time"), long("value")?.toInt(), long("state")?.toInt() ?: FlowModel.STATE_FOREGROUND,
                ),
            )
        }
    }
}
