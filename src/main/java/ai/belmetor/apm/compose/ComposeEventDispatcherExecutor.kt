/*
 * Supplies the executor for compose event delivery through invoke; each call builds a new named
 * executor over the shared ordered pool.
 */
package ai.belmetor.apm.compose

import ai.belmetor.apm.common.concurrent.ConcurrentNamedExecutor
import ai.belmetor.library.util.threading.PoolProvider
import java.util.concurrent.Executor

/**
 * Provides the default executor used by [ComposeEventDispatcher] for ordered event delivery.
 */
internal object ComposeEventDispatcherExecutor : () -> Executor {
    override fun invoke(): Executor = createExecutor()

    fun createExecutor(): Executor = ConcurrentNamedExecutor("ComposeEventDispatcher", PoolProvider.getInstance().orderedExecutor)
}
