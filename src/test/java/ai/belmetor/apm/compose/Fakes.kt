package ai.belmetor.apm.compose

import java.lang.reflect.Proxy

/** An interface whose calls go to [answer] (by method name); null gives the return type's zero. */
internal inline fun <reified T> fake(noinline answer: (String, Array<Any?>) -> Any? = { _, _ -> null }): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
        when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.get(0)
            "toString" -> T::class.java.simpleName
            else -> answer(method.name, args ?: emptyArray()) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        }
    } as T

/** Sums of the counters a fake session-metadata handler was given, by method name. */
internal class Counters : HashMap<String, Int>() {
    fun record(name: String, args: Array<Any?>): Any? {
        if (name.startsWith("addTo")) merge(name, args[1] as Int, Int::plus)
        return null
    }
}
