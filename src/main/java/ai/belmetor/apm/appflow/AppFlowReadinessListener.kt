package ai.belmetor.apm.appflow

import ai.belmetor.apm.appflow.handler.AppFlowHandler
import ai.belmetor.apm.common.concurrent.ConcurrencyErrorReporter
import ai.belmetor.apm.v3_session_data_readiness.ReadinessEntry
import ai.belmetor.apm.v3_session_data_readiness.ReadinessListener
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

/**
 * Handles session readiness notifications for AppFlow.
 *
 * When sessions become ready:
 * - Maps AppFlow traces to them and marks the readiness entries of the mapped sessions
 */
internal class AppFlowReadinessListener(
    private val executor: ExecutorService,
    private val handler: AppFlowHandler,
) : ReadinessListener {

    /**
     * Readiness is updated to `true` when the first appflow is mapped to at least one session.
     */
    private var isReady: Boolean = false

    override fun onReadinessChanged(readiness: Map<String, ReadinessEntry>) {
        executor.runCatching {
            // get() blocks until the mapping is done, so entries are marked before this method
            // returns. Task exceptions, rejection and interruption are reported, not rethrown.
            submit(
                Callable {
                    val sessionIds = readiness.keys.toList()
                    // A null mapping marks no entries and leaves isReady unchanged.
                    val readySessions = handler.getSessionsWithoutRunningFlows(sessionIds) ?: return@Callable

                    // Once true, isReady never goes back to false. An empty mapping leaves it
                    // unchanged.
                    if (readySessions.isNotEmpty()) isReady = true

                    // Mark the readiness entries of the ready sessions.
                    readySessions
                        .mapNotNull { readiness[it] }
                        .forEach { it.markReady() }
                },
            ).get()
        }.onFailure { ConcurrencyErrorReporter.report(it) }
    }

    override fun isReady(): Boolean = isReady
}
