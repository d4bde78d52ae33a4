/*
 * Turns app state changes into AppFlow use case calls on the given executor. handleStateEvent
 * reads the current event: background invokes the background use case with Unit, while foreground
 * goes through dispatchForegroundTransition, which checks the previous event first. A null use
 * case drops the event.
 */
package ai.belmetor.apm.appflow

import ai.belmetor.apm.appStateDispacher.AppStateChangeEvent
import ai.belmetor.apm.appStateDispacher.AppStateListener
import ai.belmetor.apm.appflow.usecases.AppFlowUseCase
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.library.core.eventbus.AppStateEvent
import ai.belmetor.library.core.eventbus.AppStateEvent.BackgroundAppStateEvent
import ai.belmetor.library.core.eventbus.AppStateEvent.ForegroundAppStateEvent
import java.util.concurrent.Executor

internal class AppFlowStateListener(
    private val foregroundUseCaseProvider: DependencyProvider<AppFlowUseCase?>,
    private val backgroundUseCaseProvider: DependencyProvider<AppFlowUseCase?>,
    private val executor: Executor,
) : AppStateListener {

    override fun onAppStateChanged(events: AppStateChangeEvent) {
        executor.execute { handleStateEvent(events, this) }
    }

    companion object {
        private fun handleStateEvent(
            events: AppStateChangeEvent,
            listener: AppFlowStateListener,
        ) {
            // A change with no current event does nothing, and an event that is neither background
            // nor foreground is ignored.
            val event = events.currentEvent ?: return
            when (event) {
                is BackgroundAppStateEvent -> {
                    listener.backgroundUseCaseProvider()?.invoke(Unit)
                }
                is ForegroundAppStateEvent -> listener.dispatchForegroundTransition(events.previousEvent, event)
            }
        }
    }

    @Suppress("IgnoredReturnValue")
    private fun dispatchForegroundTransition(
        previousEvent: AppStateEvent?,
        foregroundEvent: ForegroundAppStateEvent,
    ) {
        // Only a first foreground or a return from background counts, so foreground after
        // foreground is skipped; the pair holds the new event and the possibly null previous one.
        if (previousEvent == null || previousEvent is BackgroundAppStateEvent) {
            foregroundUseCaseProvider()?.invoke(foregroundEvent to previousEvent)
        }
    }
}
