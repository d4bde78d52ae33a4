/*
 * Caps the app flows stored in a session cache entry at the configured request limit.
 * updateSession loads the session's flows from the handler, keeps at most requestLimit of them,
 * records in the layout bounds how many existed and how many were dropped, then replaces the
 * model's flows with the kept list.
 */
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

    private fun takeLatestFlows(
        flows: List<FlowModel>,
        limit: Int,
    ): List<FlowModel> {
        // Lists at or under the limit come back unchanged and unsorted; longer ones are sorted
        // with SessionComparator and cut to the first limit entries.
        return flows.takeIf { it.size > limit }
            ?.sortedWith(SessionComparator())
            ?.take(limit)
            ?: flows
    }

    private fun updateSessionLimits(
        bounds: LayoutBounds?,
        keptSize: Int,
        totalSize: Int,
    ): Unit? = bounds
        ?.takeIf { keptSize < totalSize }
        ?.run {
            // These bounds are written only when trimming dropped flows. Example: 250 flows
            // with a limit of 200 give gapTop 250 and gapBottom 50.
            gapTop = totalSize
            gapBottom = totalSize - keptSize
        }

    override fun updateSession(
        sessionId: String,
        sessionCacheModel: SessionCacheModel,
    ) {
        val originalFlows = handler.get(sessionId)
        val limitedFlows = takeLatestFlows(
            originalFlows,
            configurationProvider.requestLimit,
        )

        updateSessionLimits(
            sessionCacheModel.layoutBounds,
            keptSize = limitedFlows.size,
            totalSize = originalFlows.size,
        )

        sessionCacheModel.appFlows = limitedFlows
    }
}
