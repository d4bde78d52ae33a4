package ai.belmetor.apm.handler.session

import ai.belmetor.library.model.common.Session

interface SessionObserver {
    /** [runningSession] has just started; [session] is the one it replaced, if any. */
    fun onNewSessionStarted(runningSession: Session, session: Session?)
}
