package ai.belmetor.apm.util.view

import android.app.Activity

object ViewUtils {
    /** The SDK's own screens are not traced. */
    @JvmStatic
    fun shouldIgnore(activity: Activity): Boolean = activity.javaClass.name.startsWith("ai.belmetor.")
}
