/*
 * Writes app launches to the app launch cache and keeps one open launch in memory. A plain record
 * is inserted under the current session and becomes the open launch. An end-mark record of the
 * same type updates that row. handleAppLaunch deletes the row on a silent start.
 */
package ai.belmetor.apm.handler.applaunch

import ai.belmetor.apm.cache.model.CacheRecord
import ai.belmetor.apm.di.ApmServiceLocator

class AppLaunchHandlerImpl : AppLaunchHandler {
    private val cache = ApmServiceLocator.getAppLaunchCacheHandler()

    /** Row id and type of the launch waiting for its end mark. */
    private var openLaunch: Pair<Long, String>? = null

    override fun saveAppLaunch(record: CacheRecord) {
        val open = openLaunch
        if (record.containsEndAppLaunchKey()) {
            // An end mark of another type, or one with no open launch, is discarded, yet it still
            // clears the open launch.
            if (open != null && open.second == record.name) cache.update(open.first, record)
            openLaunch = null
            return
        }
        val id = cache.insert(record, ApmServiceLocator.getSessionHandler().getCurrentSession()?.id)
        // A failed insert (-1) leaves no open launch, so a later end mark updates nothing.
        openLaunch = if (id != -1L) id to record.name else null
    }

    override fun handleAppLaunch(launchType: String, isSilentStart: Boolean) {
        val open = openLaunch?.takeIf { it.second == launchType } ?: return
        if (isSilentStart) cache.delete(open.first)
        openLaunch = null
    }

    override fun end() {
        openLaunch = null
    }

    override fun getAppLaunches(sessionId: String): List<CacheRecord> = cache.getAppLaunches(sessionId)
}
