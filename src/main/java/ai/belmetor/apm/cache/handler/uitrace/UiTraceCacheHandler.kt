package ai.belmetor.apm.cache.handler.uitrace

import ai.belmetor.apm.cache.model.LaunchTiming
import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel

/**
 * Rows of `apm_ui_traces` (one per UI trace, id = [ScreenLoadingCacheModel.id]) and of
 * `apm_ui_loading` (screen loadings of a UI trace).
 */
interface UiTraceCacheHandler {
    /** Inserts the trace; the row id, or -1 on failure. */
    fun insert(model: ScreenLoadingCacheModel): Long

    /** Updates the trace with its end data; the number of rows updated. */
    fun update(model: ScreenLoadingCacheModel): Int

    fun countRecords(sessionId: String): Int

    /** Keeps the newest [limit] traces of the session; the number deleted. */
    fun deleteOverflow(sessionId: String, limit: Long): Int

    /** Deletes the session's traces that ended without a positive duration. */
    fun removeInvalidTraces(sessionId: String)

    /** Keeps the newest [limit] traces of the whole store (the store limit). */
    fun trimStore(limit: Long)

    fun clearAll()

    fun insertScreenLoading(timing: LaunchTiming, uiTraceId: Long)

    /** Inserts a screen loading of the UI trace; the row id, or null on failure. */
    fun insertScreenLoadingRow(timing: LaunchTiming, uiTraceId: Long): Long?

    /** Deletes every screen loading. */
    fun clearScreenLoadings()

    /** Ended traces of the session with their screen loadings and screen rendering. */
    fun getUiTraces(sessionId: String): List<ScreenLoadingCacheModel>
}
