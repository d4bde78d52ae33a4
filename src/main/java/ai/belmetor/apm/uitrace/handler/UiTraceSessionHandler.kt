/*
 * Stores screen-loading cache models and keeps per-session UI trace counts in session metadata.
 * markPending inserts a model and marks it with flag 1. updateSessionMeta inserts the model if it
 * has no flag 1, and otherwise updates the stored row. After a successful update it counts the
 * trace once, marks that with flag 4, and then enforces the request and store limits. When a
 * session ends, all of its stored rows are counted and the same limits are applied.
 */
package ai.belmetor.apm.uitrace.handler

import ai.belmetor.apm.cache.handler.session.SessionMetaDataCacheHandler
import ai.belmetor.apm.cache.handler.uitrace.UiTraceCacheHandler
import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.logger.internal.InternalApmLogger

internal class UiTraceSessionHandler(
    private val cacheHandler: UiTraceCacheHandler,
    private val metaDataCacheHandler: SessionMetaDataCacheHandler,
    private val configurationProvider: ApmSettings,
    private val logger: InternalApmLogger,
) : UiTraceHandler {
    private fun hasFlagOne(model: ScreenLoadingCacheModel): Boolean = model.hasFlag(1)

    private fun hasFlagFour(model: ScreenLoadingCacheModel): Boolean = model.hasFlag(4)

    private fun cleanUpSession(
        sessionId: String,
        count: Int,
    ) {
        // Overflow beyond uiTracesRequestLimit is deleted first, and metadata is trimmed by the same
        // count only when something was removed. Session removal and age-based removal come after.
        metaDataCacheHandler.addToUiTracesTotalCount(sessionId, count)
        // deleteOverflow returns the number of rows removed beyond the request limit, and that
        // number is added to the dropped count.
        val deletedCount = cacheHandler.deleteOverflow(sessionId, configurationProvider.uiTracesRequestLimit)
        if (deletedCount > 0) {
            metaDataCacheHandler.addToUiTracesDroppedCount(sessionId, deletedCount)
        }
        cacheHandler.removeInvalidTraces(sessionId)
        cacheHandler.trimStore(configurationProvider.uiTracesStoreLimit)
    }

    /**
     * When the model has no flag 1, success means the insert just succeeded. When it already has
     * flag 1, success means the update changed at least one row.
     */
    private fun ensureSessionUpdated(model: ScreenLoadingCacheModel): Boolean {
        if (!hasFlagOne(model)) {
            markPending(model)
            return hasFlagOne(model)
        }

        return cacheHandler.update(model) > 0
    }

    private fun finalizeUpdate(model: ScreenLoadingCacheModel) {
        // Nothing happens when the model was never stored (no flag 1), was already counted (flag
        // 4), or has a null sessionId.
        model
            .takeIf { hasFlagOne(it) && !hasFlagFour(it) }
            ?.sessionId
            ?.let { sessionId ->
                if (metaDataCacheHandler.addToUiTracesTotalCount(sessionId, 1)) {
                    // Flag 4 is set only if the metadata call returns true. After a false return,
                    // a later update tries to count the model again, but the cleanup below still
                    // runs this time.
                    model.addFlag(4)
                }

                val deletedCount = cacheHandler.deleteOverflow(sessionId, configurationProvider.uiTracesRequestLimit)
                if (deletedCount > 0) {
                    metaDataCacheHandler.addToUiTracesDroppedCount(sessionId, deletedCount)
                }

                cacheHandler.removeInvalidTraces(sessionId)
                cacheHandler.trimStore(configurationProvider.uiTracesStoreLimit)
            }
    }

    override fun markPending(model: ScreenLoadingCacheModel) {
        // A failed insert (row id -1) leaves the model without flag 1.
        if (!hasFlagOne(model) && cacheHandler.insert(model) != -1L) {
            model.addFlag(1)
        }
    }

    override fun updateSessionMeta(model: ScreenLoadingCacheModel): Boolean {
        val updated = ensureSessionUpdated(model)
        if (updated) {
            finalizeUpdate(model)
        } else {
            logger.log("Session meta data was not updated. Failed to update UITrace")
        }
        return updated
    }

    override fun onSessionEnded(sessionId: String) {
        // A session with zero stored rows skips cleanup entirely, so its metadata is left
        // unchanged.
        val rowsCount = cacheHandler.countRecords(sessionId)
        if (rowsCount > 0) {
            cleanUpSession(sessionId, rowsCount)
        }
    }

    override fun clearAll() {
        // Both the trace rows and the session metadata are cleared.
        cacheHandler.clearAll()
        metaDataCacheHandler.clearAll()
    }
}
