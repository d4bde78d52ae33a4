/*
 * Changes a SharedPreferencesProperty so that its write paths go to the base class's persistence
 * helpers.
 */
package ai.belmetor.apm.configuration

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * SharedPreferences property that persists every modification and every clearing
 * directly to the preferences.
 */
internal open class PersistedPreferencesProperty(
    sharedPreferences: SharedPreferences,
    key: String,
    defaultValue: Any?
) : SharedPreferencesProperty(sharedPreferences, key, defaultValue) {

    /**
     * Every delegated assignment goes to persistValue.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) = persistValue(value)

    /**
     * Clearing goes to clearPersistedValue instead of the inherited clear.
     */
    override fun clear() = clearPersistedValue()
}
