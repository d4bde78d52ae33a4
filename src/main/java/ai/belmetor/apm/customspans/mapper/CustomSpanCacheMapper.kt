/*
 * Turns a cached span into ContentValues keyed by table column names so it can be written as a
 * database row.
 */
package ai.belmetor.apm.customspans.mapper

import ai.belmetor.apm.customspans.model.CustomSpanCacheModel
import ai.belmetor.library.map.Mapper
import android.content.ContentValues

internal class CustomSpanCacheMapper : Mapper<CustomSpanCacheModel, ContentValues> {
    /**
     * The model's id is not put, and times stay in microseconds; a null sessionId is stored as a
     * NULL column.
     */
    override fun map(from: CustomSpanCacheModel): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("name", from.name)
        contentValues.put("start_time", from.startTimeMicro)
        contentValues.put("duration", from.durationMicro)
        contentValues.put("apm_session_id", from.sessionId)
        contentValues.put("app_launch_id", from.appLaunchId)
        return contentValues
    }
}
