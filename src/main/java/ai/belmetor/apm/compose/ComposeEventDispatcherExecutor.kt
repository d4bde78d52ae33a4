/*
 * Supplies the executor for compose event delivery through invoke, delegating each call to
 * ComposeSpansLocator.getExecutor, which builds a new streamer every time.
 */
package ai.belmetor.apm.compose

import ai.belmetor.apm.compose.compose_spans.ComposeSpansLocator
import java.util.concurrent.Executor

/**
 * Provides the default executor used by [ComposeEventDispatcher] for ordered event delivery.
 */
internal object ComposeEventDispatcherExecutor : () -> Executor {
    override fun invoke(): Executor = createExecutor()

    fun createExecutor(): Executor = ComposeSpansLocator.getExecutor()
}
