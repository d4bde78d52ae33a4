package ai.belmetor.apm.appflow.handler

import ai.belmetor.apm.appflow.configuration.AppFlowConfiguration
import ai.belmetor.apm.appflow.log.FlowLogger.logFlowsDroppedCount
import ai.belmetor.apm.appflow.model.FlowModel
import ai.belmetor.apm.cache.handler.session.SessionMetaDataCacheHandler
import ai.belmetor.apm.handler.session.SessionHandler
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.library.SpanIDProvider

/**
 * Default implementation of AppFlow management.
 */
class DefaultAppFlowHandler(
    private val cacheHandler: EventHandler,
    private val sessionMetaDataCacheHandler: SessionMetaDataCacheHandler,
    private val sessionHandler: SessionHandler,
    private val configurations: AppFlowConfiguration,
    private val logger: InternalApmLogger,
    appLaunchIdProvider: SpanIDProvider,
) : AppFlowHandler {

    /**
     * Unique identifier for the current app launch.
     *
     * Read through a lazy delegate, so the provider's spanId is fetched once on first use. Every
     * flow and session link made by this handler then shares one launch id.
     */
    private val appLaunchId: String by lazy { appLaunchIdProvider.spanId }

    /**
     * Success means any insert result other than -1L. The core session id may be null when there
     * is no core session, and the row is still written.
     */
    private fun insertFlow(
        flowName: String,
        timeStampInMicroSecond: Long,
        monotonicTime: Long,
        shouldLog: Boolean,
    ): Boolean =
        cacheHandler.insertFlow(
            FlowModel(
                flowName,
                timeStampInMicroSecond,
                monotonicTime,
                appLaunchId,
                sessionHandler.getCurrentCoreSession()?.id,
                sessionHandler.getCurrentSessionId(),
                shouldLog,
            ),
        ) != -1L

    /**
     * Attempt to link the current session with the app launch entry.
     * This is done when a new session starts.
     */

    private fun linkSessionToAppLaunch() {
        // Does nothing when there is no current session id.
        sessionHandler.getCurrentSessionId()?.let { resolvedSessionId ->
            cacheHandler.linkSession(resolvedSessionId, appLaunchId)
        }
    }

    /**
     * Updates the session metadata and applies the flow limits after a session change.
     */

    private fun processSessionChange(
        newSessionId: String,
        resolvedSessionId: String,
    ) {
        // Order matters. The flow count is stored before trimming, so the metadata holds the count
        // from before the request limit is applied. The store-limit trim runs last and is keyed by
        // the new session id, and its result is discarded.
        updateSessionMetaData(resolvedSessionId)
        applyRequestLimit(resolvedSessionId)
        applyStoreLimit(newSessionId)
    }

    /**
     * Updates session metadata for the given resolved session ID.
     *
     * @param resolvedSessionId The resolved session ID.
     */
    private fun updateSessionMetaData(
        resolvedSessionId: String,
    ) {
        sessionMetaDataCacheHandler.updateFlowsCount(
            resolvedSessionId,
            cacheHandler.countFlowsForSession(resolvedSessionId),
        )
    }

    /**
     * Applies the request limit to the cached flows of a given resolved session ID;
     * when flows were dropped, stores and logs the dropped count.
     *
     * @param resolvedSessionId The resolved session identifier.
     */

    private fun applyRequestLimit(resolvedSessionId: String) {
        // Only a positive dropped count is stored and logged. Zero or negative results leave the
        // metadata untouched.
        cacheHandler.trimToRequestLimit(resolvedSessionId, configurations.requestLimit)
            .takeIf { it > 0 }
            ?.let { droppedCount ->
                sessionMetaDataCacheHandler.updateDroppedFlowsCount(resolvedSessionId, droppedCount)
                logger.logFlowsDroppedCount(droppedCount)
            }
    }

    /**
     * Applies the configured store limit to the cached flows.
     */

    private fun applyStoreLimit(newSessionId: String) =
        cacheHandler.trimToStoreLimit(
            newSessionId,
            configurations.storeLimit,
        )

    /**
     * Resolves a unified session identifier based on the current session ID and a new session ID.
     *
     * If the current session ID is null, uses the provided new session ID to resolve the session identifier.
     *
     * @param currentSessionId The current session identifier (null if none exists).
     * @param newSessionId The new session identifier to use if the current is null.
     * @return The resolved session identifier or null if resolution is not possible.
     */
    private fun resolveSessionId(
        currentSessionId: String?,
        newSessionId: String,
    ): String? = currentSessionId ?: sessionHandler.findSessionId(newSessionId)

    /**
     * Only an enabled value of exactly true passes. Anything else returns null rather than false,
     * so callers can tell "disabled" apart from "attempted and failed".
     */
    override fun startFlow(
        name: String,
        timeStampInMicroSecond: Long,
        monotonicTime: Long,
        shouldLog: Boolean,
    ): Boolean? =
        configurations.enabled
            .takeIf { isEnabled -> isEnabled == true }
            ?.let {
                insertFlow(name, timeStampInMicroSecond, monotonicTime, shouldLog)
            }

    override fun updateFlowEndTime(
        name: String,
        endTimeInMicroSecond: Long,
    ): Boolean? =
        configurations.enabled
            .takeIf { it == true }
            ?.let {
                // True only when at least one row was updated.
                cacheHandler.setFlowEndTime(name, endTimeInMicroSecond, appLaunchId) > 0
            }

    override fun checkFlowDuration(
        startTimeInMicroSecond: Long,
        endTimeInMicroSecond: Long,
        endReason: Int,
    ): Boolean? =
        configurations.enabled
            .takeIf { it == true }
            ?.let {
                // The comparison is strict. Example: start 1_000_000 and end 3_000_000 give a
                // difference of 2_000_000. That is too long when maxFlowDuration() is 1_999_999, but
                // not when it is 2_000_000.
                val isTooLong =
                    (endTimeInMicroSecond - startTimeInMicroSecond) > configurations.maxFlowDuration()
                if (isTooLong) {
                    cacheHandler.markLongFlows(
                        appLaunchId,
                        endReason,
                    )
                }
                // The result reflects the duration check alone, whatever markLongFlows did.
                isTooLong
            }

    override fun updateFlowValue(
        name: String,
        value: Int,
    ): Boolean? =
        configurations.enabled
            .takeIf { it == true }
            ?.let {
                cacheHandler.setFlowValue(name, value, appLaunchId) > 0
            }

    override fun addFlowAttribute(
        name: String,
        key: String,
        value: String,
    ): Boolean? =
        configurations.enabled
            .takeIf { it == true }
            ?.let {
                // Unlike update and remove, success here means any result other than -1L, not a
                // count above zero.
                cacheHandler.addAttribute(
                    name,
                    key,
                    value,
                    appLaunchId,
                ) != -1L
            }

    override fun updateFlowAttribute(
        name: String,
        key: String,
        newValue: String,
    ): Boolean? =
        configurations.enabled
            .takeIf { it == true }
            ?.let {
                cacheHandler.updateAttribute(
                    name,
                    key,
                    newValue,
                    appLaunchId,
                ) > 0
            }

    override fun removeFlowAttribute(
        name: String,
        key: String,
    ): Boolean? =
        configurations.enabled
            .takeIf { it == true }
            ?.let { cacheHandler.removeAttribute(name, key, appLaunchId) > 0 }

    override fun getFlowAttributeCount(name: String): Int? =
        configurations.enabled
            .takeIf { it == true }
            ?.let { cacheHandler.countAttributes(name, appLaunchId) }

    override fun getFlowCountByName(name: String): Int? =
        configurations.enabled
            .takeIf { it == true }
            ?.let {
                cacheHandler.countByName(
                    name,
                    appLaunchId,
                )
            }

    /**
     * Not gated by the enabled flag, so it clears the cache even when the feature is off.
     */
    override fun clear() {
        cacheHandler.clear()
    }

    override fun startSession(newSessionId: String): Int? =
        configurations.enabled
            .takeIf { it == true }
            ?.let {
                // The current session is linked to this launch before the new session is.
                linkSessionToAppLaunch()
                cacheHandler.linkNewSession(newSessionId, appLaunchId)
            }

    /**
     * Not gated by the enabled flag.
     */
    override fun get(sessionId: String) =
        cacheHandler.getFlowsForSession(
            sessionId,
        )

    override fun changeSession(
        newSessionId: String,
        currentSessionId: String?,
    ): Boolean? =
        configurations.enabled
            .takeIf { it == true }
            ?.let {
                // Returns false when neither the current id nor a lookup by the new id yields a
                // session. Returns true once processing ran, and null when disabled.
                resolveSessionId(currentSessionId, newSessionId)?.let { resolvedSessionId ->
                    processSessionChange(newSessionId, resolvedSessionId)
                    true
                } ?: false
            }

    /**
     * Does nothing while the feature is disabled.
     */
    override fun clearFlowsForAppLaunch() {
        configurations.enabled
            .takeIf { it == true }
            ?.let {
                cacheHandler.clearFlows(appLaunchId)
            }
    }

    override fun updateFlowState(
        flowState: Int,
        shouldLog: Boolean?,
    ): Boolean? =
        configurations.enabled
            .takeIf { it == true }
            ?.let {
                cacheHandler.setFlowState(flowState, shouldLog, appLaunchId) > 0
            }

    /**
     * Gated by the configuration. When it is not enabled, the call returns null whatever the
     * argument is.
     */
    override fun setFlowsEnabled(enabled: Boolean): Boolean? =
        configurations.enabled
            .takeIf { it == true }
            ?.let {
                cacheHandler.setFlowsEnabled(enabled, appLaunchId) > 0
            }

    /**
     * Returns null when disabled, not an empty list.
     */
    override fun getSessionsWithoutRunningFlows(sessionIds: List<String>) =
        configurations.enabled
            .takeIf { it == true }
            ?.let {
                cacheHandler.getSessionsWithoutRunningFlows(sessionIds, appLaunchId)
            }
}
