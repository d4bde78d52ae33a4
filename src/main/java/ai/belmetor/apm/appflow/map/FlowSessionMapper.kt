package ai.belmetor.apm.appflow.map

import android.database.Cursor

/** The first column of every row, as session ids. */
class FlowSessionMapper {
    fun fromCursor(cursor: Cursor): List<String> = buildList {
        while (cursor.moveToNext()) cursor.getString(0)?.let(::add)
    }
}
