/*
 * Turns compose events into spans. Each event is keyed by its root parent and name. A start opens
 * a span source in a bounded map, other events update it, and an end removes it, sets its end
 * value and publishes it to the span handler with the current session id. All map work runs under
 * one lock.
 */
package ai.belmetor.apm.compose.compose_spans

import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpansConfigurations
import ai.belmetor.apm.compose.compose_spans.handler.ComposeSpansHandler
import ai.belmetor.apm.compose.compose_spans.model.ComposeEvent
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpan
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanSource
import ai.belmetor.apm.handler.session.SessionHandler
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.util.collections.LimitedLinkedHashmap

internal class SpanEventProcessor constructor(
    private val handler: ComposeSpansHandler,
    private val sessionHandler: SessionHandler,
    private val mapper: Mapper<ComposeSpanSource, ComposeSpan>,
    private val nameSanitizer: Mapper<String, String?>,
    private val configurationProvider: ComposeSpansConfigurations
) : ComposeEventProcessor {

    private val lock = Object()

    private val spans = LimitedLinkedHashmap<String, ComposeSpanSource>(
        MAX_CONCURRENT_SPANS
    )

    override fun onEvent(event: ComposeEvent) {
        val key = event.buildKey()
        // The key is built outside the lock, but every read and write of spans happens inside it,
        // so events from different threads cannot interleave their updates.
        synchronized(lock) {
            when (event) {
                is ComposeEvent.Start -> restartSpan(key, event)
                is ComposeEvent.End -> endSpan(key, event)
                else -> updateSpan(key, event)
            }
        }
    }

    // A start event first publishes any span still open under the same key.
    private fun restartSpan(
        key: String,
        event: ComposeEvent.Start
    ) {
        spans.remove(key)?.let { publishSpan(it) }
        startSpan(key, event)
        updateSpan(key, event)
    }

    private fun endSpan(
        key: String,
        event: ComposeEvent.End
    ) {
        // An end with no open span is dropped, for example one whose start name was rejected by
        // the sanitizer.
        val source = spans.remove(key) ?: return

        // With total-duration tracing off, the end value is 0, the same value a span has when it
        // is published by a restart before any end.
        val endNanos = if (configurationProvider.isTotalDurationTraceEnabled()) {
            val endedAtMicro = event.ts.timeStampMicro
            endedAtMicro - source.traceStart()
        } else {
            0L
        }

        val endedSource = source.copy(endAt = endNanos)
        endedSource.copyFrom(source)
        publishSpan(endedSource)
    }

    private fun startSpan(
        key: String,
        event: ComposeEvent.Start
    ) {
        val isFirst = event.isFirst && configurationProvider.isFirstCompositionTraceEnabled()
        // A null sanitized name starts nothing, so later update and end events for this key are
        // ignored.
        val name = nameSanitizer.map(event.name) ?: return

        val startNs = event.ts.timeStampMicro
        spans[key] = ComposeSpanSource(
            name = name,
            isFirst = isFirst,
            startAt = startNs,
            endAt = 0L
        )
    }

    private fun publishSpan(source: ComposeSpanSource) {
        val span = mapper.map(source) ?: return
        val sessionId = sessionHandler.getCurrentSession()?.id
        handler.saveSpan(span, sessionId)
    }

    private fun updateSpan(key: String, event: ComposeEvent) {
        spans[key]?.update(event.cls, event.ts)
    }

    private fun ComposeEvent.buildKey(): String {
        // For rootParent "Home" and name "Card" the key is "Home-Card", so same-named composables
        // under one root share a span.
        return "${rootParent}-${name}"
    }

    companion object {
        private const val MAX_CONCURRENT_SPANS = 50
    }
}
