/*
 * Ties a PreferencesProperty to a SharedPreferences instance given at construction. It stays open
 * so subclasses can change how values are written.
 */
package ai.belmetor.apm.configuration

import ai.belmetor.library.internal.sharedpreferences.PreferencesProperty
import android.content.SharedPreferences

internal open class SharedPreferencesProperty<T>(
    private val sharedPreferences: SharedPreferences,
    key: String,
    defaultValue: T
) : PreferencesProperty<T>(key, defaultValue) {

    override val pref: SharedPreferences
        get() = sharedPreferences
}
