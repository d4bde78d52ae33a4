package ai.belmetor.apm.appStateDispacher

import ai.belmetor.library.core.eventbus.AppStateEvent
import ai.belmetor.library.core.eventbus.AppStateEventBus
import ai.belmetor.library.core.eventbus.eventpublisher.IBGDisposable
import ai.belmetor.library.core.eventbus.instabugeventbus.operators.distinctBy
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

/**
 * The [AppStateDispatcher] keeps track of the current app state (APP_TO_BACKGROUND vs
 * APP_TO_FOREGROUND) and dispatches any changes to the registered listeners.
 */
internal class AppStateDispatcher(private val executor: Executor) {

    // only events of a different class than the previous one get through
    private val stateEvents =
        AppStateEventBus.distinctBy { event -> event?.let { it::class } }
    // a weakRef set of listeners to keep track of all available active listeners in the app
    private val listeners: MutableSet<AppStateListener> =
        Collections.synchronizedSet(
            Collections.newSetFromMap(WeakHashMap<AppStateListener, Boolean>()),
        )

    /**
     * Guarded by this instance's monitor; read and written only through getCurrentState and
     * setCurrentState.
     */
    private var currentState: AppStateEvent? = null

    private var subscription: IBGDisposable? = null

    /**
     * Returns the current app state, null if neither [AppStateEvent.APP_TO_BACKGROUND] nor
     * [AppStateEvent.APP_TO_FOREGROUND] has been delivered yet.
     *
     * @return the current app state.
     */
    fun getCurrentState() = synchronized(this) { currentState }

    fun startListening() {
        // Repeated calls keep the first subscription, so events are not delivered twice.
        if (subscription == null) {
            subscription = stateEvents.subscribe(::dispatchAndUpdateCurrentState)
        }
    }

    /**
     * Registers a new listener to the app state change events.
     *
     * @param listener the listener that will be notified on state changes.
     */
    fun addListener(listener: AppStateListener) {
        // Held only weakly, so the caller must keep its own reference or the listener silently
        // stops receiving events.
        listeners.add(listener)
    }

    /**
     * Removes the given listener.
     *
     * @param listener the listener that will not be notified on state changes anymore.
     */
    fun removeListener(listener: AppStateListener) {
        listeners.remove(listener)
    }

    /**
     * Adds a state listener to this class. States of APP_TO_FOREGROUND or APP_TO_BACKGROUND are
     * published to this listener.
     *
     * @param listener the listener
     */
    fun subscribe(listener: AppStateListener) {
        // Alias of addListener.
        addListener(listener)
    }

    /**
     * Removes the given listener.
     *
     * @param listener the listener that will not be notified on state changes anymore.
     */
    fun unsubscribe(listener: AppStateListener) {
        removeListener(listener)
    }

    private fun setCurrentState(currentState: AppStateEvent?) =
        synchronized(this) { this.currentState = currentState }

    /**
     * Each listener gets the new event paired with the state held before it.
     */
    private fun dispatchAndUpdateCurrentState(event: AppStateEvent) {
        executor.execute {
            // Iterating a synchronized set requires holding its lock, else concurrent add or
            // remove can throw ConcurrentModificationException.
            synchronized(listeners) {
                listeners.forEach { listener ->
                    listener.onAppStateChanged(
                        AppStateChangeEvent(
                            event,
                            getCurrentState(),
                        ),
                    )
                }
            }
            // Updated only after all listeners run, so getCurrentState() above still returns the
            // previous state; moving this earlier would report the new state as the previous one.
            setCurrentState(event)
        }
    }
}
