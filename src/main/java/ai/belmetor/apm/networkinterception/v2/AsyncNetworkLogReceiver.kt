package ai.belmetor.apm.networkinterception.v2

import ai.belmetor.library.networkinterception.dispatch.NetworkLogReceiver
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import java.util.concurrent.Executor

/**
 * A decorator for the [NetworkLogReceiver] to offload the calls to an executor.
 * Executes on another thread and forward the call to the decoratee.
 */
internal class AsyncNetworkLogReceiver(
    private val executor: Executor,
    private val repository: NetworkLogRepository,
) : NetworkLogReceiver {
    /**
     * Returns at once. If the executor runs a completion before its start, the repository finds no
     * pending log and drops it.
     */
    override fun onNetworkRequestStarted(reference: Any) =
        executor.execute { forwardRequestStarted(reference) }

    override fun onNetworkLogCreated(reference: Any, model: NetworkLogModel) =
        executor.execute { forwardLogCreated(reference, model) }

    private fun forwardRequestStarted(reference: Any) = repository.startLog(reference)

    private fun forwardLogCreated(reference: Any, model: NetworkLogModel) {
        repository.completeLog(reference, model)
    }
}
