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
            "CREATE TABLE IF NOT EXISTS apm_sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, core_session_id TEXT, "
                    + "start_time INTEGER, end_time INTEGER DEFAULT 0, crashed INTEGER DEFAULT 0, sync_status INTEGER DEFAULT 0, "
                    + "ui_traces_total INTEGER DEFAULT 0, ui_traces_dropped INTEGER DEFAULT 0, slow_frames_total INTEGER DEFAULT 0, "
                    + "slow_frames_dropped INTEGER DEFAULT 0, frozen_frames_total INTEGER DEFAULT 0, frozen_frames_dropped INTEGER DEFAULT 0, "
                    + "web_views_total INTEGER DEFAULT 0, web_views_dropped INTEGER DEFAULT 0, custom_spans_total INTEGER DEFAULT 0, "
                    + "custom_spans_dropped INTEGER DEFAULT 0, compose_spans_total INTEGER DEFAULT 0, compose_spans_dropped INTEGER DEFAULT 0, "
                    + "app_flows_total INTEGER DEFAULT 0, app_flows_dropped INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS apm_custom_spans (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                    + "start_time INTEGER, duration INTEGER, apm_session_id INTEGER, app_launch_id TEXT)",
            "CREATE TABLE IF NOT EXISTS apm_compose_spans (id INTEGER PRIMARY KEY AUTOINCREMENT, composable_name TEXT, "
                    + "spans TEXT, session_id TEXT, show_as_screen INTEGER, start_timestamp_micros INTEGER, duration_micros INTEGER)",
            "CREATE TABLE IF NOT EXISTS apm_ui_traces (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, name TEXT, "
                    + "title TEXT, ts_micro INTEGER, micro_time INTEGER, duration INTEGER, battery_level INTEGER, "
                    + "power_save INTEGER, orientation TEXT, frame_count INTEGER, refresh_rate INTEGER, low_power INTEGER, "
                    + "from_cache INTEGER)",
            "CREATE TABLE IF NOT EXISTS apm_ui_loading (id INTEGER PRIMARY KEY AUTOINCREMENT, ui_trace_id INTEGER, "
                    + "start_time INTEGER, duration INTEGER, stages TEXT)",
            "CREATE TABLE IF NOT EXISTS apm_screen_rendering (id INTEGER PRIMARY KEY AUTOINCREMENT, ui_trace_id INTEGER, "
                    + "screen_rendering_start_time INTEGER, screen_rendering_duration INTEGER, "
                    + "slow_frames_total_durations INTEGER, frozen_frames_total_durations INTEGER)",
            "CREATE TABLE IF NOT EXISTS apm_ui_jank_frames (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "ui_rendering_metric_id INTEGER REFERENCES apm_screen_rendering(id) ON DELETE CASCADE, "
                    + "start_time INTEGER, duration INTEGER)",
            "CREATE TABLE IF NOT EXISTS apm_web_view_trace (id INTEGER PRIMARY KEY AUTOINCREMENT, ui_trace_id INTEGER, "
                    + "url TEXT, start_timestamp_micro INTEGER, duration_micro INTEGER, is_full_screen INTEGER, vitals_json TEXT)",
            "CREATE TABLE IF NOT EXISTS apm_app_flows (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                    + "start_time INTEGER NOT NULL, start_mono INTEGER NOT NULL, end_time INTEGER, value INTEGER, "
                    + "state INTEGER NOT NULL DEFAULT 0, should_log INTEGER NOT NULL DEFAULT 1, app_launch_id TEXT NOT NULL, "
                    + "core_session_id TEXT, session_id TEXT)",
            "CREATE TABLE IF NOT EXISTS apm_app_flow_attributes (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "flow_id INTEGER NOT NULL REFERENCES apm_app_flows(id) ON DELETE CASCADE, attribute_key TEXT NOT NULL, "
                    + "attribute_value TEXT NOT NULL, UNIQUE(flow_id, attribute_key))",
            "CREATE TABLE IF NOT EXISTS apm_app_flow_sessions (flow_id INTEGER NOT NULL REFERENCES apm_app_flows(id) "
                    + "ON DELETE CASCADE, session_id TEXT NOT NULL, UNIQUE(flow_id, session_id) ON CONFLICT IGNORE)",
            "CREATE TABLE IF NOT EXISTS apm_app_launches (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, "
                    + "name TEXT, label TEXT, timestamp INTEGER, duration INTEGER, end_time INTEGER, attributes TEXT)",
            "CREATE TABLE IF NOT EXISTS apm_fragment_spans (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                    + "start_time INTEGER, duration INTEGER, session_id TEXT, app_launch_id TEXT)",
            "CREATE TABLE IF NOT EXISTS apm_fragment_spans_events (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "fragment_id INTEGER REFERENCES apm_fragment_spans(id) ON DELETE CASCADE, name TEXT, "
                    + "start_time INTEGER, duration INTEGER)",
            "CREATE TABLE IF NOT EXISTS apm_network_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, "
                    + "url TEXT, method TEXT, start_time INTEGER, total_duration INTEGER, response_code INTEGER, "
                    + "request_headers TEXT, response_headers TEXT, request_content_type TEXT, response_content_type TEXT, "
                    + "request_body_size INTEGER, response_body_size INTEGER, error_message TEXT, radio TEXT, carrier TEXT, "
                    + "executed_in_background INTEGER, modified INTEGER, graphql_query_name TEXT, "
                    + "server_side_error_message TEXT, grpc_method_name TEXT, client_error_code INTEGER, attributes TEXT, "
                    + "latency_spans TEXT, external_trace_id INTEGER, external_trace_start_millis INTEGER, w3c_captured INTEGER, "
                    + "w3c_generated_pid INTEGER, w3c_generated_timestamp_seconds INTEGER, w3c_fully_generated_id TEXT, "
                    + "w3c_syncable_generated_id TEXT, w3c_syncable_captured_id TEXT)"
    ));

    private DatabaseSchema() {
    }
}
