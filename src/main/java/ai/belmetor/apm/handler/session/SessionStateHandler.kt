package ai.belmetor.apm.handler.session

/** Takes the core's session events to the APM sessions. */
interface SessionStateHandler {
    fun onCoreSessionStarted(coreSessionId: String)

    fun onSessionCrashed()
}
