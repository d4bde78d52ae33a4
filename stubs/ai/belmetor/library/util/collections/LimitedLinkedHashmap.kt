// Stands in for the core SDK: an insertion-ordered map that drops its eldest entry past a limit.
package ai.belmetor.library.util.collections

open class LimitedLinkedHashmap<K, V>(private val limit: Int) : LinkedHashMap<K, V>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > limit
}
