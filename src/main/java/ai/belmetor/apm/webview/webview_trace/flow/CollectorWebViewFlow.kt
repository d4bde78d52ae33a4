package ai.belmetor.apm.webview.webview_trace.flow

import ai.belmetor.apm.webview.webview_trace.model.event.NavigationEvent
import ai.belmetor.apm.webview.webview_trace.model.event.TraceEvent

/**
 * Tracks the order of events.
 *
 * - a finish event arms the flow
 * - a start event after the finish is kept as final; a following non-final
 *   navigation end event completes the flow
 * - a start event in any other non-initial state completes the flow directly
 */
internal class CollectorWebViewFlow : WebViewFlow {
    private var event: TraceEvent? = null
    /**
     * resetState moves to STARTED, never back to NONE, so only the very first start event takes
     * the NONE branch.
     */
    private var state: Byte = STATE_NONE

    override fun accept(event: TraceEvent): Boolean {
        return when (event.type) {
            0 -> handleStartEvent(event)

            5 -> handleEndEvent(event)

            // Type 4 arms the flow and drops any kept event, whatever the previous state was.
            4 -> {
                completeFlow()
            }

            else -> handleIdleEvent() // When we have any type that isn't handled, we reset on un ordered
        }
    }

    override fun isComplete(): Boolean {
        return state == STATE_COMPLETE
    }

    override fun getResult(): TraceEvent? {
        val e = event
        // An event kept in STATE_FINAL is not reported until a stop event completes the flow.
        return if (e != null && isComplete()) e else null
    }

    companion object {
        private const val STATE_NONE: Byte = 0
        private const val STATE_STARTED: Byte = 1
        private const val STATE_STOPPED: Byte = 2
        private const val STATE_FINAL: Byte = 3
        private const val STATE_COMPLETE: Byte = 4
    }

    // region On: Start
    private fun handleStartEvent(event: TraceEvent): Boolean {
        return when (state) {
            STATE_STOPPED -> {
                state = STATE_FINAL
                this.event = event.copyWith(isFinal = true)
                // Returning false stops sibling flows in a CompositeWebViewFlow from seeing this start
                // event.
                false
            }
            STATE_NONE -> {
                resetState()
                true
            }
            else -> {
                state = STATE_COMPLETE
                this.event = event.copyWith(isFinal = true)
                false
            }
        }
    }

    // endregion

    // region On: End

    private fun handleEndEvent(event: TraceEvent): Boolean {
        // Only a non-final NavigationEvent closes the FINAL state, and the kept start event stays
        // the result. Any other end event discards it.
        return if (state == STATE_FINAL && isStopEvent(event)) {
            state = STATE_COMPLETE
            false
        } else {
            resetState()
            true
        }
    }

    private fun isStopEvent(event: TraceEvent): Boolean {
        return event is NavigationEvent && !event.isFinal
    }

    // endregion

    // region On: Idle

    private fun handleIdleEvent(): Boolean {
        // Unhandled types leave an armed or final sequence untouched, so unrelated events between
        // finish and start don't break it.
        if (state != STATE_STOPPED && state != STATE_FINAL) resetState()
        return true
    }

    // endregion

    // region On: Complete

    private fun completeFlow(): Boolean {
        state = STATE_STOPPED
        event = null
        return true
    }

    // endregion

    // region Handles: Reset

    /**
     * Resets flow state to the default non-terminal state.
     */
    private fun resetState() {
        state = STATE_STARTED
        event = null
    }

    // endregion
}
