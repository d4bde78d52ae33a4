// Stands in for the core SDK: subscriptions to event publishers.
package ai.belmetor.library.core.eventbus.eventpublisher

fun interface IBGDisposable {
    fun dispose()
}

fun interface IBGEventPublisher<T> {
    fun subscribe(subscriber: (T) -> Unit): IBGDisposable
}
