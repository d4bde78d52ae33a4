package ai.belmetor.apm.di

import ai.belmetor.apm.handler.session.SessionObserverRegistry

/** The registry whose observers hear of each new APM session. */
class SessionListenerProvider : DependencyProvider<SessionObserverRegistry> {
    override fun invoke(): SessionObserverRegistry = SessionObserverRegistry
}
