/*
 * Builds the plugin list once, on first read of plugins, and returns that same list on every later
 * read.
 */
package ai.belmetor.apm.util.plugin

import ai.belmetor.apm.customspans.utils.CustomSpansPlugin
import ai.belmetor.apm.screenrendering.ScreenRenderingPlugin

internal object PluginRegistry {
    val plugins: List<BelmetorAPMPlugin> by lazy {
        listOf(
            ScreenRenderingPlugin(),
            CustomSpansPlugin(),
        )
    }
}
