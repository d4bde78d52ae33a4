package ai.belmetor.apm.screenrendering

import ai.belmetor.apm.screenrendering.di.ScreenRenderingDi
import ai.belmetor.apm.util.plugin.ApmPlugin
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import android.content.Context

/**
 * Only start, stop, refresh and core events affect the manager. The other lifecycle calls are
 * no-ops. When the manager lookup returns null, every call is skipped.
 */
internal class ScreenRenderingPlugin :
    ApmPlugin {
    override fun setup(context: Context) = Unit
    override fun stop() {
        ScreenRenderingDi.getScreenRenderingManager()?.stop()
    }

    override fun pause() = Unit
    override fun prepare(context: Context) = Unit
    override fun start() {
        ScreenRenderingDi.getScreenRenderingManager()?.start()
    }

    override fun refresh() {
        ScreenRenderingDi.getScreenRenderingManager()?.onFeatureStateChanged()
    }

    override fun resume() = Unit

    /**
     * A new V3 session calls start() again, the same call the start hook makes.
     */
    override fun onCoreEvent(event: IBGSdkCoreEvent) {
        if (event is IBGSdkCoreEvent.V3Session.V3SessionStarted) {
            ScreenRenderingDi.getScreenRenderingManager()?.start()
        }
    }
}
