package ai.belmetor.apm.uitrace.handler

import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel

/**
 * Stores a UI trace: first write when it starts, update when it ends (true when stored), clean-up
 * on a session change, wipe.
 */
interface UiTraceHandler {
    fun markPending(model: ScreenLoadingCacheModel)
    fun updateSessionMeta(model: ScreenLoadingCacheModel): Boolean
    fun onSessionEnded(sessionId: String)
    fun clearAll()
}
