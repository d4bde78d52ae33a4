/*
 * Fans every ApmPlugin lifecycle callback and core event out to the plugins listed in
 * PluginRegistry, so callers drive all plugins through this one object.
 */
package ai.belmetor.apm.util.plugin

import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import android.content.Context

/** Hands each lifecycle call and core event to every registered plugin, in registry order. */
object PluginManager : ApmPlugin {
    /**
     * The registry list is read on each call, and a plugin that throws stops the ones after it.
     */
    private inline fun forEach(call: (ApmPlugin) -> Unit) = PluginRegistry.plugins.forEach(call)

    override fun onAttach(context: Context) = forEach { it.onAttach(context) }
    override fun onDetach(context: Context) = forEach { it.onDetach(context) }
    override fun onStart() = forEach { it.onStart() }
    override fun onStop() = forEach { it.onStop() }
    override fun onForeground() = forEach { it.onForeground() }
    override fun onBackground() = forEach { it.onBackground() }
    override fun onRelease() = forEach { it.onRelease() }
    override fun onCoreEvent(event: IBGSdkCoreEvent) = forEach { it.onCoreEvent(event) }
}
