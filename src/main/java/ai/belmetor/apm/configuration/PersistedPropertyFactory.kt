package ai.belmetor.apm.configuration

import ai.belmetor.library.internal.sharedpreferences.PreferencesProperty
import android.content.SharedPreferences

/**
 * [PreferencePropertyFactory] that creates [PersistedPreferenceProperty] instances
 * backed by a given [SharedPreferences].
 *
 * @param sharedPreferences The [SharedPreferences] instance to use for storage.
 */
internal class PersistedPropertyFactory(
    private val sharedPreferences: SharedPreferences
) : PreferencePropertyFactory {

    /**
     * New property per call over one SharedPreferences; two properties created with the same key
     * read and write the same entry.
     */
    override fun <T> createProperty(key: String, defaultValue: T): PreferencesProperty<T> {
        return PersistedPreferenceProperty(sharedPreferences, key, defaultValue)
    }
}
