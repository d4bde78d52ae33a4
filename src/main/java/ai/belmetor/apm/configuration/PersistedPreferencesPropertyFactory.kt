/*
 * Works like SharedPreferencesPropertyFactory but creates the persisted variant, so callers choose
 * write behavior by choosing which factory they use.
 */
package ai.belmetor.apm.configuration

import ai.belmetor.library.internal.sharedpreferences.PreferencesProperty
import android.content.SharedPreferences

internal class PersistedPreferencesPropertyFactory(
    private val sharedPreferences: SharedPreferences
) : PreferencesPropertyFactory {

    override fun createProperty(key: String, defaultValue: Any?): PreferencesProperty {
        return PersistedPreferencesProperty(sharedPreferences, key, defaultValue)
    }
}
