// Stands in for the core SDK: app foreground/background events and the crashed-session bus.
package ai.belmetor.library.core.eventbus

import ai.belmetor.library.core.eventbus.instabugeventbus.InstabugEventBus

sealed class AppStateEvent {
    object ForegroundAppStateEvent : AppStateEvent()
    object BackgroundAppStateEvent : AppStateEvent()
}

/** The host posts Foreground/Background here (Belmetor.build does it from the started activities). */
object AppStateEventBus : InstabugEventBus<AppStateEvent>()

class OnSessionCrashedEventBus private constructor() : InstabugEventBus<Any>() {
    companion object {
        private val instance = OnSessionCrashedEventBus()

        @JvmStatic
        fun getInstance(): OnSessionCrashedEventBus = instance
    }
}
