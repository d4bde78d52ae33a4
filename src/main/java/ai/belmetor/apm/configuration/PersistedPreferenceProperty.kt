package ai.belmetor.apm.configuration

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * A [SharedPreferencesProperty] that writes values back to persistent storage on assignment
 * (via [persistValue]/[clearPersistedValue]).
 *
 * @param sharedPreferences The [SharedPreferences] instance used for persistence.
 * @param key The preference key.
 * @param defaultValue The default value.
 */
internal open class PersistedPreferenceProperty<T>(
    sharedPreferences: SharedPreferences,
    key: String,
    defaultValue: T
) : SharedPreferencesProperty<T>(sharedPreferences, key, defaultValue) {

    /**
     * Assignment always goes through persistValue, so the value is written back to storage instead
     * of using the inherited setValue.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        persistValue(value)
    }

    /**
     * Clearing removes the persisted entry via clearPersistedValue instead of using the inherited
     * clear.
     */
    override fun clear() {
        clearPersistedValue()
    }
}
