package ai.belmetor.apm.eventbus

import ai.belmetor.library.core.eventbus.instabugeventbus.InstabugEventBus

/** Posts APM's enabled state each time the app switches APM on or off. */
object ApmStateEventBus : InstabugEventBus<Boolean>()
