package ai.belmetor.apm.screenrendering

import ai.belmetor.apm.screenrendering.di.ScreenRenderingDi
import ai.belmetor.apm.util.plugin.ApmPlugin
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import android.content.Context

/**
 * Only start, stop and core events affect the manager. The other lifecycle calls are
 * no-ops. When the manager lookup returns null, every call is skipped.
 */
internal class ScreenRenderingPlugin :
    ApmPlugin {
    override fun onAttach(context: Context) = Unit
    override fun onStop() {
        ScreenRenderingDi.getScreenRenderingManager()?.stop()
    }

    override fun onBackground() = Unit
    override fun onDetach(context: Context) = Unit
    override fun onStart() {
        ScreenRenderingDi.getScreenRenderingManager()?.start()
    }

    override fun onRelease() = Unit

    override fun onForeground() = Unit

    /**
     * A new V3 session calls start() again, the same call the start hook makes; new features
     * make the manager re-read its switch.
     */
    override fun onCoreEvent(event: IBGSdkCoreEvent) {
        if (event is IBGSdkCoreEvent.V3Session.V3SessionStarted) {
            ScreenRenderingDi.getScreenRenderingManager()?.start()
        } else if (event is IBGSdkCoreEvent.FeaturesFetched) {
            ScreenRenderingDi.getScreenRenderingManager()?.onFeatureStateChanged()
        }
    }
}
