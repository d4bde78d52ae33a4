package ai.belmetor.apm.di

/** Supplies a configuration on each call. */
fun interface ConfigurationProvider<T> {
    operator fun invoke(): T
}
