// Stands in for the core SDK: the core services the SDK hands to its features.
package ai.belmetor.library.internal.servicelocator

import ai.belmetor.library.registry.DefaultRegistry
import ai.belmetor.library.registry.Registry
import ai.belmetor.library.util.LimitConstraintApplier
import android.content.Context
import android.content.SharedPreferences

object CoreServiceLocator {
    private val limitConstraintApplier = LimitConstraintApplier()
    private val webViewEventListenerRegistry = DefaultRegistry<Any>()

    @JvmStatic
    fun getLimitConstraintApplier(): LimitConstraintApplier = limitConstraintApplier

    /** The web-view event listeners; the host dispatches web-view events to its items. */
    @JvmStatic
    fun getWebViewEventListenerRegistry(): Registry<Any> = webViewEventListenerRegistry

    @JvmStatic
    fun getInstabugSharedPreferences(context: Context, name: String): SharedPreferences? =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)
}
