// Stands in for the core SDK: operators over event buses.
package ai.belmetor.library.core.eventbus.instabugeventbus.operators

import ai.belmetor.library.core.eventbus.eventpublisher.IBGEventPublisher
import ai.belmetor.library.core.eventbus.instabugeventbus.InstabugEventBus

/** Each subscription gets an event only when its key differs from the previous delivered one. */
fun <T, K> InstabugEventBus<T>.distinctBy(selector: (T) -> K): IBGEventPublisher<T> =
    IBGEventPublisher { subscriber ->
        val lock = Any()
        var hasLast = false
        var lastKey: K? = null
        subscribe { event ->
            val key = selector(event)
            val deliver = synchronized(lock) {
                (!hasLast || key != lastKey).also { if (it) { hasLast = true; lastKey = key } }
            }
            if (deliver) subscriber(event)
        }
    }
