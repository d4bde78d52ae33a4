package ai.belmetor.apm.di

/** Supplies a dependency on each call (null while it cannot be built yet). */
fun interface DependencyProvider<T> {
    operator fun invoke(): T
}
