// Stands in for the core SDK: the one list of tables the core database creates.
package ai.belmetor.library.internal.storage.cache.db;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Every table of the database, one CREATE TABLE statement each. Add a table by adding its
 * statement here; the statements run (IF NOT EXISTS) each time the database is opened.
 */
public final class DatabaseSchema {
    public static final List<String> CREATE_TABLES = Collections.unmodifiableList(Arrays.asList(
            "CREATE TABLE IF NOT EXISTS apm_custom_spans (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                    + "start_time INTEGER, duration INTEGER, apm_session_id INTEGER, app_launch_id TEXT)",
            "CREATE TABLE IF NOT EXISTS apm_compose_spans (id INTEGER PRIMARY KEY AUTOINCREMENT, composable_name TEXT, "
                    + "spans TEXT, session_id TEXT, show_as_screen INTEGER, start_timestamp_micros INTEGER, duration_micros INTEGER)",
            "CREATE TABLE IF NOT EXISTS apm_ui_traces (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT)",
            "CREATE TABLE IF NOT EXISTS apm_screen_rendering (id INTEGER PRIMARY KEY AUTOINCREMENT, ui_trace_id INTEGER, "
                    + "screen_rendering_start_time INTEGER, screen_rendering_duration INTEGER, "
                    + "slow_frames_total_durations INTEGER, frozen_frames_total_durations INTEGER)",
            "CREATE TABLE IF NOT EXISTS apm_ui_jank_frames (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "ui_rendering_metric_id INTEGER REFERENCES apm_screen_rendering(id) ON DELETE CASCADE, "
                    + "start_time INTEGER, duration INTEGER)",
            "CREATE TABLE IF NOT EXISTS apm_web_view_trace (id INTEGER PRIMARY KEY AUTOINCREMENT, ui_trace_id INTEGER, "
                    + "url TEXT, start_timestamp_micro INTEGER, duration_micro INTEGER, is_full_screen INTEGER, vitals_json TEXT)"
    ));

    private DatabaseSchema() {
    }
}
