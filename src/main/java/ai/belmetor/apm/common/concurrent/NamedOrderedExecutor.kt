package ai.belmetor.apm.common.concurrent

import ai.belmetor.library.util.threading.OrderedExecutor
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit

/**
 * Runs its tasks one at a time, in submission order, on the shared ordered executor under [name].
 * It is a view of the shared executor, which it cannot shut down.
 */
class NamedOrderedExecutor(private val name: String, private val delegate: OrderedExecutor) : AbstractExecutorService() {
    override fun execute(command: Runnable) = delegate.execute(name, command)
    override fun shutdown() = Unit
    override fun shutdownNow(): List<Runnable> = emptyList()
    override fun isShutdown() = false
    override fun isTerminated() = false
    override fun awaitTermination(timeout: Long, unit: TimeUnit) = false
}

typealias ConcurrentNamedExecutor = NamedOrderedExecutor
