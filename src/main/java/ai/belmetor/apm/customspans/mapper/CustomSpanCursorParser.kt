/*
 * Reads every row of a span query cursor into cache models, covering the same columns the
 * ContentValues mapper writes plus the row id.
 */
package ai.belmetor.apm.customspans.mapper

import ai.belmetor.apm.customspans.model.CustomSpanCacheModel
import ai.belmetor.library.parse.Parser
import android.database.Cursor

internal class CustomSpanCursorParser : Parser<Cursor, List<CustomSpanCacheModel>> {
    override fun parse(from: Cursor?): List<CustomSpanCacheModel>? {
        // A null or empty cursor yields null rather than an empty list, so callers must handle
        // both cases.
        if (from == null || !from.moveToFirst()) return null

        val spans: MutableList<CustomSpanCacheModel> = ArrayList()
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent from the
        // query result.
        val idIndex = from.getColumnIndexOrThrow("id")
        val nameIndex = from.getColumnIndexOrThrow("name")
        val startTimeIndex = from.getColumnIndexOrThrow("start_time")
        val durationIndex = from.getColumnIndexOrThrow("duration")
        // Android returns 0 from getLong on a NULL column, so a NULL session is read as null.
        val sessionIdIndex = from.getColumnIndexOrThrow("apm_session_id")
        // A do-while loop fits because moveToFirst has already placed the cursor on the first row.
        do {
            spans.add(
                CustomSpanCacheModel(
                    from.getLong(idIndex),
                    from.getString(nameIndex),
                    from.getLong(startTimeIndex),
                    from.getLong(durationIndex),
                    from.getString(from.getColumnIndexOrThrow("app_launch_id")),
                    if (from.isNull(sessionIdIndex)) null else from.getLong(sessionIdIndex),
                ),
            )
        } while (from.moveToNext())
        return spans
    }
}
