/*
 * Derives names for an activity: its simple class name, its full class name, and a per-instance
 * key such as "MainActivity-12345" built from the simple name and hash code.
 */
package ai.belmetor.apm.uitrace.util

import android.app.Activity

internal object ActivityNameResolver {
    fun resolveName(activity: Activity): String = activity.javaClass.simpleName

    fun resolveKey(activity: Activity): String {
        val activityName = resolveName(activity)
        val activityHashCode = activity.hashCode()
        return "$activityName-$activityHashCode"
    }

    fun resolveType(activity: Activity): String = activity.javaClass.name

    fun getActivityName(clazz: Class<*>): String = clazz.simpleName
}
