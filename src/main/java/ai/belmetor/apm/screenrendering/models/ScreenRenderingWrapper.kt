/*
 * Links a UI trace id to its window, held weakly so it can be collected, and to its aggregated
 * data.
 */
package ai.belmetor.apm.screenrendering.models

import ai.belmetor.apm.screenrendering.listeners.FrameDataListener
import android.view.Window
import java.lang.ref.WeakReference

internal data class ScreenRenderingWrapper(
    val window: WeakReference<Window>,
    val uiTraceId: Long,
    val aggregatedData: BelmetorAggregatedFrameData
) {
    /**
     * Reading this before it is assigned throws.
     */
    lateinit var frameDataListener: FrameDataListener
}
