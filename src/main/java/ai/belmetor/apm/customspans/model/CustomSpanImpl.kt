/*
 * Times one user-defined span: the start is captured when the object is built and the end when end
 * is first called, then both go to the APM facade.
 */
package ai.belmetor.apm.customspans.model

import ai.belmetor.apm.ApmFacade
import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.library.apichecker.APIChecker
import java.util.concurrent.atomic.AtomicBoolean

internal class CustomSpanImpl(
    private val apmImplementation: ApmFacade,
    private val name: String,
) : CustomSpan {
    private val startTimeCapture = EventTimeMetricCapture()
    private val ended = AtomicBoolean(false)

    override fun end() {
        // compareAndSet lets only the first end call report, so repeated or concurrent calls send
        // nothing more.
        if (ended.compareAndSet(false, true)) {
            // The end time is taken on the calling thread before the executor hand-off, so queuing
            // delay is not counted in the span.
            val endTimeCapture = EventTimeMetricCapture()
            APIChecker.checkAndRunInExecutor("CustomSpan.end") {
                apmImplementation.reportCustomSpanMetrics(name, startTimeCapture, endTimeCapture)
            }
        }
    }
}
