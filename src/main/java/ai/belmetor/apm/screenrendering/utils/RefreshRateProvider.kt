/*
 * Reports the refresh rate of the display that shows a given window.
 */
package ai.belmetor.apm.screenrendering.utils

import android.os.Build
import android.view.Window

internal object RefreshRateProvider {
    @Suppress("DEPRECATION")
    fun getRefreshRate(window: Window): Float {
        // From API 30 a zero or negative rate falls back to 60; before that only a null default
        // display does.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Available >= API level 30
            window.context.display.refreshRate.takeIf { it > 0 } ?: 60f
        } else {
            window.windowManager.defaultDisplay?.refreshRate ?: 60f
        }
    }
}
