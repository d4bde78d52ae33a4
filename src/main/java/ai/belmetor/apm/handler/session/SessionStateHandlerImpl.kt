package ai.belmetor.apm.handler.session

import ai.belmetor.apm.di.ApmServiceLocator

/** Opens an APM session per core session and marks the running one crashed when the core reports a crash. */
class SessionStateHandlerImpl : SessionStateHandler {
    init {
        ApmServiceLocator.getSessionCrashedEventBus().subscribe { onSessionCrashed() }
    }

    override fun onCoreSessionStarted(coreSessionId: String) =
        ApmServiceLocator.getSessionHandler().startSession(coreSessionId)

    override fun onSessionCrashed() = ApmServiceLocator.getSessionHandler().markCurrentSessionCrashed()
}
