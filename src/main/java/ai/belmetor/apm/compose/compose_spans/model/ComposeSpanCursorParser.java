/*
 * Turns a database cursor of compose span rows into span entities, one per row, built from the
 * name, spans JSON, screen flag, start time and duration columns.
 */
package ai.belmetor.apm.compose.compose_spans.model;

import ai.belmetor.library.parse.Parser;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class ComposeSpanCursorParser implements Parser<Cursor, List<ComposeSpanEntity>> {
    @Override
    public List<ComposeSpanEntity> parse(Cursor input) {
        // A null or empty cursor yields null rather than an empty list, so callers must check for
        // null.
        if (input == null || !input.moveToFirst()) {
            return null;
        }

        List<ComposeSpanEntity> spans = new ArrayList<>();

        // Each index is resolved once and reused for every row; getColumnIndex gives -1 for a
        // column that is absent.
        int composableNameIdx = input.getColumnIndex("composable_name");
        int spansIdx = input.getColumnIndex("spans");
        int showAsScreenIdx = input.getColumnIndex("show_as_screen");
        int startTimestampIdx = input.getColumnIndex("start_timestamp_micros");
        int durationIdx = input.getColumnIndex("duration_micros");

        // A do-while fits here because moveToFirst has already placed the cursor on the first row.
        do {
            String composableName = input.getString(composableNameIdx);
            String spansJson = input.getString(spansIdx);
            // Only a stored 1 counts as true, and 0 or any other integer gives false.
            boolean showAsScreen = input.getInt(showAsScreenIdx) == 1;
            long startTimestampMicros = input.getLong(startTimestampIdx);
            long durationMicros = input.getLong(durationIdx);

            ComposeSpanEntity spanEntity = new ComposeSpanEntity(
                    composableName,
                    spansJson,
                    showAsScreen,
                    startTimestampMicros,
                    durationMicros
            );

            spans.add(spanEntity);
        } while (input.moveToNext());

        return spans;
    }
}
