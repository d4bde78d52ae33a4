package ai.belmetor.apm.appStateDispacher

/**
 * Hears every app state change that [AppStateDispatcher] dispatches.
 */
interface AppStateListener {
    fun onAppStateChanged(events: AppStateChangeEvent)
}
