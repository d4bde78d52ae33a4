package ai.belmetor.apm.uitrace.util

import android.app.Activity

internal fun getActivityName(activity: Activity): String = activity.javaClass.simpleName

/**
 * Adds the hash code so two instances of one activity class get different keys, e.g.
 * "MainActivity-12345".
 */
internal fun getActivityIdentifier(activity: Activity): String {
    val activityName = getActivityName(activity)
    val activityHashCode = activity.hashCode()
    return "$activityName-$activityHashCode"
}

internal fun getSimpleClassName(clazz: Class<*>): String = clazz.simpleName
