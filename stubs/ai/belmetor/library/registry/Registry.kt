// Stands in for the core SDK: registries of listeners and receivers.
package ai.belmetor.library.registry

import java.util.concurrent.CopyOnWriteArraySet

interface Registry<T> {
    fun register(item: T)

    fun unregister(item: T)

    /** What is registered now, in registration order. */
    val items: List<T>
}

/** Thread-safe; registering twice keeps one entry, removing an absent item does nothing. */
open class DefaultRegistry<T> : Registry<T> {
    private val set = CopyOnWriteArraySet<T>()

    override fun register(item: T) {
        set.add(item)
    }

    override fun unregister(item: T) {
        set.remove(item)
    }

    override val items: List<T>
        get() = set.toList()
}

operator fun <T> Registry<T>.plusAssign(item: T) = register(item)

operator fun <T> Registry<T>.minusAssign(item: T) = unregister(item)
