package ai.belmetor.apm.appStateDispacher

import ai.belmetor.library.core.eventbus.AppStateEvent

/**
 * A foreground or background change: the new state and the one held before it (null before the
 * first event).
 */
data class AppStateChangeEvent(val currentEvent: AppStateEvent, val previousEvent: AppStateEvent?)
