// Stands in for the core SDK: supplies a value on each call.
package ai.belmetor.library.internal.servicelocator

fun interface Provider<T> {
    operator fun invoke(): T
}
