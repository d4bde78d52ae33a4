// Stands in for the core SDK: a lazy value that retries its initializer until it is not null.
package ai.belmetor.library.util

fun <T> nullRetryLazy(lock: Any, initializer: () -> T?): Lazy<T?> = object : Lazy<T?> {
    @Volatile
    private var cached: T? = null

    override val value: T?
        get() = cached ?: synchronized(lock) { cached ?: initializer().also { cached = it } }

    override fun isInitialized(): Boolean = cached != null
}
