package ai.belmetor.apm.webview.webview_trace.flow

import ai.belmetor.apm.webview.webview_trace.model.event.TraceEvent

/**
 * Composite flow.
 *
 * Delegates event processing to child flows in order and reports the first
 * non-null result of any child.
 */
internal class CompositeWebViewFlow(
    private val flows: List<WebViewFlow>,
) : WebViewFlow {
    override fun accept(event: TraceEvent): Boolean {
        var continueProcessing = true
        // Children after the first one that returns false never see this event. With no children,
        // every event is accepted.
        for (flow in flows) {
            continueProcessing = flow.accept(event)
            if (!continueProcessing) break
        }
        return continueProcessing
    }

    override fun isComplete(): Boolean {
        // Complete as soon as any single child is complete, even if others are not.
        return flows.any { it.isComplete() }
    }

    override fun getResult(): TraceEvent? {
        return flows.firstOrNull { it.getResult() != null }?.getResult()
    }
}
