/*
 * Flattens a span paired with its session id into ContentValues for one database row, one column
 * per span field.
 */
package ai.belmetor.apm.compose.compose_spans.model.transform

import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanEntity
import ai.belmetor.library.map.Mapper
import android.content.ContentValues

internal class ComposeSpanEntityMapper : Mapper<Pair<ComposeSpanEntity, String?>, ContentValues> {

    fun toContentValues(from: Pair<ComposeSpanEntity, String?>): ContentValues =
        ContentValues().apply {
            put("composable_name", from.first.composableName)
            put("spans", from.first.spans)
            // The pair's second value is the session id the row is tied to (null: no session).
            put("session_id", from.second)
            // The boolean is stored as an integer, 1 or 0.
            put("show_as_screen", if (from.first.showAsScreen) 1 else 0)
            put("start_timestamp_micros", from.first.startTimestampMicros)
            put("duration_micros", from.first.durationMicros)
        }

    override fun map(from: Pair<ComposeSpanEntity, String?>): ContentValues = toContentValues(from)
}
