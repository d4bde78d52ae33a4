package ai.belmetor.apm.screenrendering.models

import ai.belmetor.apm.screenrendering.listeners.FrameDataListener
import java.lang.ref.WeakReference

internal data class ScreenRenderingWrapper(
    val window: WeakReference<Any>,
    val uiTraceId: Long,
    val aggregatedData: BelmetorAggregatedFrameData
) {
    /**
     * Reading this before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var frameDataListener: FrameDataListener
}
