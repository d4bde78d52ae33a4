package ai.belmetor.apm.lifecycle

/**
 * Hears each app launch the monitor measured: once when the launch ends (its activity resumed,
 * [endAppLaunchMicro] 0) and once more when the app marks its end (the time from the launch start
 * to that mark).
 */
interface LifecycleListener {
    fun onAppLaunch(screenName: String, appLaunchType: String, repository: AppLaunchDataRepository, endAppLaunchMicro: Long)
}
