package ai.belmetor.apm.webview.webview_trace.flow

import ai.belmetor.apm.webview.webview_trace.configuration.TraceConfigurations
import ai.belmetor.apm.webview.webview_trace.model.event.TraceEvent

/**
 * Detects idle periods between timestamp-bearing events.
 *
 * Returns false once a gap threshold is exceeded.
 */
internal class ConfigurableWebViewFlow(private val configurations: TraceConfigurations) : WebViewFlow {
    private var lastEvent: TraceEvent? = null

    private var gapExceeded: Boolean = false

    override fun accept(event: TraceEvent): Boolean {
        // Untimed events neither update lastEvent nor affect the measured gap.
        if (!event.isTimed) return true
        val currentLastEvent = lastEvent
        lastEvent = event
        if (currentLastEvent == null) return true

        val gap = event.eventTimeCapture.getDurationMillisStartingFrom(currentLastEvent.eventTimeCapture)

        // Recomputed on every timed event, so a later short gap clears it. With a threshold of
        // 1000, a gap of exactly 1000 ms does not count.
        this.gapExceeded = gap > configurations.getMaxCallbackThresholdMs()

        return !gapExceeded
    }

    override fun isComplete(): Boolean {
        return gapExceeded
    }

    override fun getResult(): TraceEvent? {
        val e = lastEvent ?: return null
        return if (isComplete()) {
            // The result comes from the event that closed the gap, not the one before it.
            e.copyWith(true)
        } else {
            null
        }
    }
}
