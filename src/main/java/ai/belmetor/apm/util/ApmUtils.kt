package ai.belmetor.apm.util

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.library.settings.SettingsManager

object ApmUtils {
    /**
     * Private helper to obtain the current platform.
     *
     * - If the APM context is available, it retrieves the early current
     *   platform from [SettingsManager].
     * - Otherwise, it falls back to the current platform configured
     *   via [SettingsManager].
     */
    private val platform: Int
        get() {
            // Read on every access, never cached.
            val settingsManager = SettingsManager.getInstance()
            val context = ApmServiceLocator.getContext()
            // The early lookup needs a context, so it is used only when the service locator has one.
            return if (context != null) {
                settingsManager.getEarlyCurrentPlatform(context)
            } else {
                settingsManager.currentPlatform
            }
        }

    /**
     * True for every platform value except 2 (native Android).
     */
    @JvmStatic
    fun isCrossPlatform(): Boolean = (platform != 2)
}
