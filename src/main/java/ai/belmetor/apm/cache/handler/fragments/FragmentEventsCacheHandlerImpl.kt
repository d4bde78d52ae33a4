/*
 * Stores the events of a fragment span under that span's row id and reads them back in insertion
 * order.
 */
package ai.belmetor.apm.cache.handler.fragments

import ai.belmetor.apm.fragment.FragmentSpanEvent
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import android.content.ContentValues

class FragmentEventsCacheHandlerImpl : FragmentEventsCacheHandler {
    /**
     * Null when getting or opening the database throws; insert then stores nothing and getEvents
     * returns an empty list.
     */
    private val database get() = runCatching { DatabaseManager.getInstance().openDatabase() }.getOrNull()

    override fun insert(fragmentId: Long, events: List<FragmentSpanEvent>) {
        val db = database ?: return
        // Each event gets its own insert with no enclosing transaction, so a failure partway
        // through leaves the earlier events stored.
        events.forEach { event ->
            db.insert(TABLE, null, ContentValues().apply {
                put("fragment_id", fragmentId)
                put("name", event.name)
                put("start_time", event.startTimeMicro)
                put("duration", event.durationMicro)
            })
        }
    }

    override fun getEvents(fragmentId: Long): List<FragmentSpanEvent> =
        database?.query(TABLE, null, "fragment_id = ?", arrayOf(fragmentId.toString()), null, null, "id")?.use { cursor ->
            generateSequence { cursor.takeIf { it.moveToNext() } }.map {
                // Only name, start time and duration are mapped; neither the fragment id nor the
                // row id is put on the event.
                FragmentSpanEvent(
                    it.getString(it.getColumnIndexOrThrow("name")),
                    it.getLong(it.getColumnIndexOrThrow("start_time")),
                    it.getLong(it.getColumnIndexOrThrow("duration")),
                )
            }.toList()
        } ?: emptyList()

    private companion object {
        const val TABLE = "apm_fragment_spans_events"
    }
}
