/*
 * Exposes APM's SharedPreferences through one static getter that reads a value built by
 * nullRetryLazy from ApmServiceLocator's class and SharedPreferencesLoader; the result may be
 * null.
 */
package ai.belmetor.apm.preferences

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.library.util.nullRetryLazy
import android.content.SharedPreferences

internal object ApmPreferences {

    private val preferencesLazy = nullRetryLazy(
        ApmServiceLocator::class.java,
        SharedPreferencesLoader
    )

    /**
     * Get the shared preferences used by APM
     */
    @JvmStatic
    fun getPreferences(): SharedPreferences? = preferencesLazy.value
}
