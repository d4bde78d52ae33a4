/*
 * Creates a SharedPreferencesProperty for each key and default, all backed by the one preferences
 * instance passed in.
 */
package ai.belmetor.apm.configuration

import ai.belmetor.library.internal.sharedpreferences.PreferencesProperty
import android.content.SharedPreferences

internal class SharedPreferencesPropertyFactory(
    private val sharedPreferences: SharedPreferences
) : PreferencesPropertyFactory {

    override fun <T> createProperty(key: String, defaultValue: T): PreferencesProperty<T> {
        return SharedPreferencesProperty(sharedPreferences, key, defaultValue)
    }
}
