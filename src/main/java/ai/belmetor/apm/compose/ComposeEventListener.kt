/*
 * Receives the start and end of composition, of measure and layout, and of rendering, plus
 * dispose, for a composable identified by id and screen name, each with its time capture.
 */
package ai.belmetor.apm.compose

import ai.belmetor.apm.model.EventTimeMetricCapture

/**
 * The phases of a composable (by id and screen name) as the compose instrumentation reports them.
 */
interface ComposeEventListener {
    /**
     * Only the composition start carries isNested; the end and later phases do not.
     */
    fun onCompositionStarted(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture, isNested: Boolean)

    fun onCompositionEnded(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)

    fun onMeasuringAndLayoutStarted(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)

    fun onMeasuringAndLayoutEnded(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)

    fun onRenderingStarted(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)

    fun onRenderingEnded(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)

    fun onDispose(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)
}
