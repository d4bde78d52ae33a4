package ai.belmetor.apm.appflow.map

import android.database.Cursor

/** Attribute rows to their flows' key/value maps, by flow id. */
class FlowAttributeMapper {
    fun fromCursor(cursor: Cursor): Map<Long, Map<String, String>> {
        val attributes = LinkedHashMap<Long, MutableMap<String, String>>()
        while (cursor.moveToNext()) {
            attributes.getOrPut(cursor.getLong(0)) { LinkedHashMap() }[cursor.getString(1)] = cursor.getString(2)
        }
        return attributes
    }
}
