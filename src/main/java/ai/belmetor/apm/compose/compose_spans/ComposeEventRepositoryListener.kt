/*
 * Turns the Compose event callbacks into ComposeEvent values and passes every one to a single
 * ComposeSpansRepository, which does all the span bookkeeping. Each callback builds exactly one
 * event from its arguments. Nothing is filtered, buffered or moved to another thread here, so
 * events reach the repository in call order and on the caller's thread.
 */
package ai.belmetor.apm.compose.compose_spans

import ai.belmetor.apm.compose.ComposeEventListener
import ai.belmetor.apm.compose.compose_spans.model.ComposeEvent
import ai.belmetor.apm.model.EventTimeMetricCapture

/**
 * Holds no state besides the repository, so several instances built over one repository feed one
 * shared span cache.
 */
class ComposeEventRepositoryListener(
    private val repository: ComposeSpansRepository,
) : ComposeEventListener {
    /**
     * Only the composition start carries isNested, and the repository combines it with
     * configuration to mark a span as nested.
     */
    override fun onCompositionStarted(
        id: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
        isNested: Boolean,
    ) {
        repository.onEvent(
            ComposeEvent.CompositionStartedEvent(
                id,
                screenName,
                timeMetricCapture,
                isNested,
            ),
        )
    }

    override fun onCompositionEnded(
        id: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
    ) {
        repository.onEvent(
            ComposeEvent.CompositionEndedEvent(
                id,
                screenName,
                timeMetricCapture,
            ),
        )
    }

    /**
     * The measuring and layout callbacks become MeasuringStartedEvent and MeasuringEndedEvent,
     * which the repository only records on a span that is already open.
     */
    override fun onMeasuringAndLayoutStarted(
        id: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
    ) {
        repository.onEvent(
            ComposeEvent.MeasuringStartedEvent(
                id,
                screenName,
                timeMetricCapture,
            ),
        )
    }

    override fun onMeasuringAndLayoutEnded(
        id: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
    ) {
        repository.onEvent(
            ComposeEvent.MeasuringEndedEvent(
                id,
                screenName,
                timeMetricCapture,
            ),
        )
    }

    override fun onRenderingStarted(
        id: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
    ) {
        repository.onEvent(
            ComposeEvent.RenderingStartedEvent(
                id,
                screenName,
                timeMetricCapture,
            ),
        )
    }

    override fun onRenderingEnded(
        id: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
    ) {
        repository.onEvent(
            ComposeEvent.RenderingEndedEvent(
                id,
                screenName,
                timeMetricCapture,
            ),
        )
    }

    /**
     * The repository treats DisposeEvent as a close, saving any open span with this id and screen
     * name even if rendering never ended.
     */
    override fun onDispose(
        id: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
    ) {
        repository.onEvent(
            ComposeEvent.DisposeEvent(
                id,
                screenName,
                timeMetricCapture,
            ),
        )
    }
}
