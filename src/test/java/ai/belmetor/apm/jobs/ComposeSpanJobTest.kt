/*
 * Reports the start and end of composition, measure-and-layout and rendering for one composable,
 * identified by id 7 and its name, through the compose dispatcher, then waits for the stored row.
 * One row comes out, carrying the name and the session read before the events, with one span entry
 * per phase pair.
 */
package ai.belmetor.apm.jobs

import ai.belmetor.apm.compose.ComposeEventDispatcher
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.model.EventTimeMetricCapture
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposeSpanJobTest {
    @Test
    fun `the phase events of one composable become one span stored under the session`() {
        ApmHost.start()
        val session = ApmServiceLocator.getSessionHandler().currentSession!!.id

        // As the compose instrumentation reports one composable's phases.
        with(ComposeEventDispatcher) {
            onCompositionStarted(7, "HomeScreen", EventTimeMetricCapture(), true)
            onCompositionEnded(7, "HomeScreen", EventTimeMetricCapture())
            onMeasuringAndLayoutStarted(7, "HomeScreen", EventTimeMetricCapture())
            onMeasuringAndLayoutEnded(7, "HomeScreen", EventTimeMetricCapture())
            onRenderingStarted(7, "HomeScreen", EventTimeMetricCapture())
            onRenderingEnded(7, "HomeScreen", EventTimeMetricCapture())
        }

        ApmHost.await { ApmHost.rows("apm_compose_spans").isNotEmpty() }
        val span = ApmHost.rows("apm_compose_spans").single()
        assertEquals("HomeScreen", span["composable_name"])
        assertEquals(session, span["session_id"])
        // Three start/end pairs went in, so the row's spans JSON array holds three elements.
        assertEquals(3, JSONArray(span["spans"]).length())
    }
}
