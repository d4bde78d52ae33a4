package ai.belmetor.apm.webview.webview_trace.flow

import ai.belmetor.apm.webview.webview_trace.model.event.TraceEvent

/**
 * Tracks start/stop pairing of event types.
 *
 * Completes once a stop event follows a start event; it never produces a result event.
 */
internal class UpdaterWebViewFlow : WebViewFlow {
    private var state: Byte = STATE_INITIAL

    override fun accept(event: TraceEvent): Boolean {
        when (event.type) {
            // Types 0–3 clear even a STARTED state. Other unlisted types clear any state except
            // STARTED, so TERMINAL drops back to initial.
            0, 1, 2, 3 -> reset()

            6 -> markStarted()

            7 -> markFinished()

            else -> resetUnlessStarted()
        }

        // Always true, so this flow never stops later flows in a CompositeWebViewFlow.
        return true
    }

    override fun isComplete(): Boolean {
        return state == STATE_TERMINAL
    }

    override fun getResult(): TraceEvent? {
        return null
    }

    private fun markStarted() {
        state = STATE_STARTED
    }

    private fun markFinished() {
        // A stop without a preceding start leaves the state as it is, because the early return
        // skips the assignment.
        state = if (state == STATE_STARTED) {
            STATE_TERMINAL
        } else {
            return
        }
    }

    private fun resetUnlessStarted() {
        if (state != STATE_STARTED) {
            reset()
        }
    }

    private fun reset() {
        state = STATE_INITIAL
    }

    companion object {
        private const val STATE_INITIAL: Byte = 0
        private const val STATE_STARTED: Byte = 1
        private const val STATE_TERMINAL: Byte = 2
    }
}
