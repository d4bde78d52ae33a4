package ai.belmetor.apm.uitrace.manager

import ai.belmetor.apm.screenrendering.models.cp.BelmetorScreenRenderingData

/**
 * Owns auto UI traces: re-reads the switch on a state change, takes the cross-platform screen
 * changes and the rendering data that ends a cross-platform trace.
 */
internal interface UiTraceManager {
    fun onFeatureStateChanged()
    fun reportUiTrace(traceName: String, startTimeMicro: Long, traceId: Long)
    fun addRenderingData(data: BelmetorScreenRenderingData, endTimeMicro: Long)
}
