/*
 * Flattens a span paired with its session id into ContentValues for one database row, one column
 * per span field.
 */
package ai.belmetor.apm.compose.compose_spans.model.transform

import ai.belmetor.apm.compose.compose_spans.model.ComposeSpan
import ai.belmetor.library.map.Mapper
import android.content.ContentValues

internal class ComposeSpanContentValuesMapper : Mapper<Pair<ComposeSpan, String>, ContentValues> {

    fun toContentValues(from: Pair<ComposeSpan, String>): ContentValues =
        ContentValues().apply {
            put("composable_name", from.first.name)
            put("spans", from.first.spans)
            // The pair's second value is the session id the row is tied to.
            put("session_id", from.second)
            // The boolean is stored as an integer, 1 or 0.
            put("show_as_screen", if (from.first.isScreen) 1 else 0)
            put("start_timestamp_micros", from.first.startTimestampMicros)
            put("duration_micros", from.first.durationMicros)
            put("sr_duration_micros", from.first.srDurationMicros)
        }

    override fun map(from: Pair<ComposeSpan, String>): ContentValues = toContentValues(from)
}
