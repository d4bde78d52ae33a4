package ai.belmetor.apm.handler.session

import ai.belmetor.apm.di.ApmServiceLocator

class SessionStateHandlerImpl : SessionStateHandler {
    override fun onCoreSessionStarted(coreSessionId: String) =
        ApmServiceLocator.getSessionHandler().startSession(coreSessionId)

    override fun onSessionCrashed() = ApmServiceLocator.getSessionHandler().markCurrentSessionCrashed()
}
