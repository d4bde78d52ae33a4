package ai.belmetor.apm.appflow

import ai.belmetor.apm.appflow.configuration.AppFlowConfiguration
import ai.belmetor.apm.appflow.handler.AppFlowHandler
import ai.belmetor.apm.appflow.model.FlowModel
import ai.belmetor.apm.cache.model.LayoutBounds
import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.apm.networking.mapping.sessions.SessionCacheUpdater

internal class SessionCacheTrimmer(
    private val handler: AppFlowHandler,
    private val configurationProvider: AppFlowConfiguration,
) : SessionCacheUpdater {

    private fun takeLatestSessions(
        sessions: List<FlowModel>,
        limit: Int,
    ): List<FlowModel> {
        // A list at or under the limit is returned unchanged and unsorted. Otherwise it is sorted
        // with SessionComparator and only the first `limit` entries are kept.
        return sessions.takeIf { it.size > limit }
            ?.sortedWith(SessionComparator())
            ?.take(limit)
            ?: sessions
    }

    private fun updateSessionLimits(
        bounds: LayoutBounds?,
        oldSize: Int,
        newSize: Int,
    ): Unit? = bounds
        ?.takeIf { oldSize < newSize }
        ?.run {
            // These bounds are written only when trimming dropped sessions. Example: 250 sessions
            // with a limit of 200 give gapTop 250 and gapBottom 50.
            gapTop = newSize
            gapBottom = newSize - oldSize
        }

    override fun updateSession(
        sessionId: String,
        sessionCacheModel: SessionCacheModel,
    ) {
        val originalSessions = handler.get(sessionId)
        val limitedSessions = takeLatestSessions(
            originalSessions,
            configurationProvider.requestLimit,
        )

        updateSessionLimits(
            sessionCacheModel.layoutBounds,
            oldSize = limitedSessions.size,
            newSize = originalSessions.size,
        )

        sessionCacheModel.appFlows = limitedSessions
    }
}
