package ai.belmetor.apm.cache.handler.session

import ai.belmetor.apm.cache.model.LayoutBounds

/**
 * Per-session counters of the features: how many items each recorded (total) and how many it
 * dropped by its per-request limit. They are read back as [LayoutBounds].
 */
interface SessionMetaDataCacheHandler {
    /**
     * Total / dropped: UI traces leftInset (and totalWidth) / bottomInset, slow frames spanStart /
     * spanEnd, frozen frames spanHeight / spanWidth, web views outerWidth / outerStart, custom spans
     * innerStart (and contentWidth) / contentInset, compose spans innerEnd / outerEnd, app flows
     * gapTop / gapBottom.
     */
    fun getSessionCache(sessionId: String): LayoutBounds?

    /** Adds [count] UI traces; false when the session was not found. */
    fun addToUiTracesTotalCount(sessionId: String, count: Int): Boolean
    fun addToUiTracesDroppedCount(sessionId: String, droppedCount: Int)
    fun addToSlowFramesTotalCount(sessionId: String, count: Int)
    fun addToSlowFramesDroppedCount(sessionId: String, count: Int)
    fun addToFrozenFramesTotalCount(sessionId: String, count: Int)
    fun addToFrozenFramesDroppedCount(sessionId: String, count: Int)
    fun addToWebViewsTotalCount(sessionId: String, count: Int)
    fun addToWebViewsDroppedCount(sessionId: String, droppedCount: Int)
    fun addToCustomSpansTotalCount(sessionId: String, count: Int)
    fun addToCustomSpansDroppedCount(sessionId: String, count: Int)
    fun addToComposeSpansTotalCount(sessionId: String, count: Int)
    fun addToComposeSpansDroppedCount(sessionId: String, count: Int)
    fun updateFlowsCount(sessionId: String, count: Int)
    fun updateDroppedFlowsCount(sessionId: String, count: Int)

    /** Sets every counter of every session back to 0. */
    fun clear()
    fun clearAll()

    /** Counters are written as they change; nothing waits to be written. */
    fun flush()
}
