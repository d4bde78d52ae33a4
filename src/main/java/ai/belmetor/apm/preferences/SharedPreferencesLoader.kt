/*
 * Supplies APM's SharedPreferences as a function object: invoking it takes the context from
 * ApmServiceLocator and asks CoreServiceLocator for preferences under a fixed name, returning null
 * when no context is available.
 */
package ai.belmetor.apm.preferences

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import android.content.Context
import android.content.SharedPreferences

internal const val APM_SHARED_PREFERENCES_NAME = "instabug_apm"

internal object SharedPreferencesLoader : (() -> SharedPreferences?) {

    private fun createPreferences(): SharedPreferences? {
        val context: Context = ApmServiceLocator.getContext() ?: return null
        return CoreServiceLocator.getInstabugSharedPreferences(context, APM_SHARED_PREFERENCES_NAME)
    }

    override fun invoke(): SharedPreferences? = createPreferences()
}
