package ai.belmetor.apm.util.plugin

import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import android.content.Context

/** A part of APM that follows the module's lifecycle and the core's events. */
interface ApmPlugin {
    fun onAttach(context: Context)

    fun onDetach(context: Context)

    fun onStart()

    fun onStop()

    fun onForeground()

    fun onBackground()

    fun onRelease()

    fun onCoreEvent(event: IBGSdkCoreEvent)
}

typealias BelmetorAPMPlugin = ApmPlugin
