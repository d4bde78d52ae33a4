// Stands in for the core SDK: a property delegate stored in SharedPreferences under one key.
package ai.belmetor.library.internal.sharedpreferences

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/** Reads [key] with the type of [defaultValue]; the default is returned while the key is absent. */
abstract class PreferencesProperty<T>(private val key: String, private val defaultValue: T) {
    abstract val pref: SharedPreferences

    open operator fun getValue(thisRef: Any?, property: KProperty<*>): T = read()

    open operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        edit(value).apply()
    }

    open fun clear() {
        pref.edit().remove(key).apply()
    }

    /** Writes [value] at once. */
    fun persistValue(value: T) {
        edit(value).commit()
    }

    /** Removes the key at once. */
    fun clearPersistedValue() {
        pref.edit().remove(key).commit()
    }

    /** The stored value keeps the type it was written with, the type of the default. */
    @Suppress("UNCHECKED_CAST")
    private fun read(): T = if (pref.contains(key)) pref.all[key] as T else defaultValue

    @Suppress("UNCHECKED_CAST")
    private fun edit(value: T): SharedPreferences.Editor = pref.edit().apply {
        when (value) {
            null -> remove(key)
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            is String -> putString(key, value)
            is Set<*> -> putStringSet(key, value as Set<String>)
            else -> throw IllegalArgumentException("Unsupported preference type for $key")
        }
    }
}
