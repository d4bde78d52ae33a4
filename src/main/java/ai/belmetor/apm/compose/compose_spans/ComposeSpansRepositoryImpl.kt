/*
 * Builds Compose span records from the ordered event stream and saves each completed one through
 * the span handler. A key built from composable id and screen name matches each event to an open
 * span. A composition start opens a span, later events update it, and rendering end or dispose
 * closes it. The closed span is then stored with the current session id.
 */
package ai.belmetor.apm.compose.compose_spans

import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpanConfig
import ai.belmetor.apm.compose.compose_spans.handler.ComposeSpanHandler
import ai.belmetor.apm.compose.compose_spans.model.ComposeEvent
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanEntity
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanRecord
import ai.belmetor.apm.handler.session.SessionHandler
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.util.collections.LimitedLinkedHashmap

internal class ComposeSpansRepositoryImpl(
    private val handler: ComposeSpanHandler,
    private val sessionHandler: SessionHandler,
    private val mapper: Mapper<ComposeSpanRecord, ComposeSpanEntity?>,
    private val nameSanitizer: Mapper<String, String?>,
    private val configurationProvider: ComposeSpanConfig,
) : ComposeSpansRepository {

    /**
     * span key is composed of the id of the composable + name
     */
    private val spanCache = LimitedLinkedHashmap<String, ComposeSpanRecord>(50)

    /**
     * For id 7 and screen name Home the key is 7-Home, so one id on two screens gives two separate
     * spans.
     */
    private fun buildSpanKey(event: ComposeEvent) = "${event.id}-${event.screenName}"

    private fun startSpan(spanKey: String, event: ComposeEvent.CompositionStartedEvent) {
        // A null sanitized name starts no span, so every later event for this key is ignored until
        // the next composition start.
        val sanitizedName = nameSanitizer.map(event.screenName) ?: return

        val isNestedSpan = event.isNested && configurationProvider.isNestedSpansEnabled
        val span = ComposeSpanRecord(
            name = sanitizedName,
            isNestedSpan = isNestedSpan,
            compositionStartTimestamp = event.timeMetricCapture.timeStampMicro,
        )
        spanCache[spanKey] = span
    }

    private fun removeSpan(spanKey: String) = spanCache.remove(spanKey)

    private fun endSpan(spanKey: String) {
        // The span is removed before it is finished, so it is saved at most once, and an unknown
        // key does nothing.
        removeSpan(spanKey)?.also(::finishSpan) ?: return
    }

    private fun updateSpan(spanKey: String, event: ComposeEvent) {
        spanCache[spanKey]?.let {
            it.update(
                eventType = event.eventType,
                eventTimeMetricCapture = event.timeMetricCapture,
            )
        } ?: return
    }

    private fun finishSpan(span: ComposeSpanRecord) {
        // A span that maps to null is dropped without being saved, and a null session id is passed
        // on as is.
        val spanEntity = mapper.map(span) ?: return

        handler.saveSpan(
            spanEntity,
            sessionHandler.currentSession?.id,
        )
    }

    override fun onEvent(event: ComposeEvent) {
        val spanKey = buildSpanKey(event)
        when (event) {
            is ComposeEvent.CompositionStartedEvent -> {
                endSpan(spanKey) // end any previous running span with the same key
                startSpan(spanKey, event)
                // Records the start event on the span just created, or does nothing if startSpan
                // returned early.
                updateSpan(spanKey, event)
            }

            is ComposeEvent.RenderingEndedEvent -> {
                updateSpan(spanKey, event)
                endSpan(spanKey)
            }

            is ComposeEvent.DisposeEvent -> {
                // Closes the span without recording the dispose event itself.
                endSpan(spanKey)
            }

            else -> {
                updateSpan(spanKey, event)
            }
        }
    }
}
