/*
 * Relays new-session notifications to an AppFlow use case off the caller's thread:
 * onNewSessionStarted fetches an executor from its provider on every call and queues
 * notifyNewSession, which resolves the use case only when the task runs.
 */
package ai.belmetor.apm.appflow

import ai.belmetor.apm.appflow.usecases.AppFlowUseCase
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.handler.session.SessionObserver
import ai.belmetor.library.model.common.Session
import java.util.concurrent.Executor

internal class AppFlowNewSessionListener(
    private val executorProvider: DependencyProvider<Executor>,
    private val appFlowNewSessionUseCaseProvider: DependencyProvider<AppFlowUseCase?>,
) : SessionObserver {

    companion object {
        private fun notifyNewSession(
            listener: AppFlowNewSessionListener,
            runningSession: Session,
            session: Session?,
        ) {
            // A null use case drops the event; the nullable session travels inside the pair
            // unchanged, next to the running session.
            listener.appFlowNewSessionUseCaseProvider()?.invoke(
                runningSession to session,
            )
        }
    }

    override fun onNewSessionStarted(runningSession: Session, session: Session?) {
        executorProvider()
            .execute { notifyNewSession(this, runningSession, session) }
    }
}
