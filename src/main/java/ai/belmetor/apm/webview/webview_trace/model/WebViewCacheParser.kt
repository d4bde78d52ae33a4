/*
 * Reads the cursor's remaining rows into cache models. A null cursor gives null, and a cursor with
 * no rows gives an empty list.
 */
package ai.belmetor.apm.webview.webview_trace.model

import ai.belmetor.library.parse.Parser
import android.database.Cursor

internal class WebViewCacheParser : Parser<Cursor, List<WebViewCacheModel>?> {
    override fun parse(from: Cursor?): List<WebViewCacheModel>? = from?.readAll()

    private fun Cursor.readAll(): List<WebViewCacheModel> {
        val models = mutableListOf<WebViewCacheModel>()

        // Advances from the cursor's current position, so rows already passed are not read. The
        // cursor is left open.
        while (moveToNext()) {
            models += readCacheModel()
        }

        return models
    }

    private fun Cursor.readCacheModel(): WebViewCacheModel {
        return WebViewCacheModel(
            url = getString(getColumnIndexOrThrow("url")),
            startTimeStampMicro = getLong(getColumnIndexOrThrow("start_timestamp_micro")),
            durationMicro = getLong(getColumnIndexOrThrow("duration_micro")),
            isFullScreen = getInt(getColumnIndexOrThrow("is_full_screen")) == 1,
            vitalsJson = getString(getColumnIndexOrThrow("vitals_json")),
        )
    }
}
