// Stands in for the core SDK: an event bus that delivers synchronously to its subscribers.
package ai.belmetor.library.core.eventbus.instabugeventbus

import ai.belmetor.library.core.eventbus.eventpublisher.IBGDisposable
import ai.belmetor.library.core.eventbus.eventpublisher.IBGEventPublisher
import java.util.concurrent.CopyOnWriteArrayList

open class InstabugEventBus<T> : IBGEventPublisher<T> {
    private val subscribers = CopyOnWriteArrayList<(T) -> Unit>()

    /** Delivers [event] on the calling thread to every current subscriber. */
    open fun post(event: T) {
        subscribers.forEach { it(event) }
    }

    override fun subscribe(subscriber: (T) -> Unit): IBGDisposable {
        val entry: (T) -> Unit = { subscriber(it) }
        subscribers.add(entry)
        return IBGDisposable { subscribers.remove(entry) }
    }
}
