package ai.belmetor.apm.handler.applaunch

import ai.belmetor.apm.cache.model.CacheRecord

/**
 * Keeps the measured app launches under their APM sessions. The last saved launch stays open for
 * the app's end mark until [end] or a launch of its type is handled again. All but
 * [getAppLaunches] run on the app launch executor.
 */
interface AppLaunchHandler {
    /** Saves a launch; a record carrying the end mark completes the open launch instead. */
    fun saveAppLaunch(record: CacheRecord)

    /** Closes the open launch of [launchType]; a silent start (the type switched off) drops it. */
    fun handleAppLaunch(launchType: String, isSilentStart: Boolean)

    fun end()

    fun getAppLaunches(sessionId: String): List<CacheRecord>
}
