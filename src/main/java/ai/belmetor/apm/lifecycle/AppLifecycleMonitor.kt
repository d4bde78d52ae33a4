package ai.belmetor.apm.lifecycle

/**
 * Watches the activity lifecycle for app launches and takes the app's end-of-launch mark.
 */
interface AppLifecycleMonitor {
    fun endAppLaunch()
}
