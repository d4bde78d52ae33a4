/*
 * Returns true unless some running process has this package's name and foreground importance.
 */
package ai.belmetor.apm.util

import android.app.ActivityManager
import android.content.Context

internal fun Context.isAppInBackground(): Boolean {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    val packageName = this.packageName
    // A missing ActivityManager or process list counts as background.
    val runningAppProcesses = activityManager?.runningAppProcesses ?: return true

    return runningAppProcesses.none { appProcess ->
        appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == packageName
    }
}
