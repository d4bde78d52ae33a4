/*
 * Follows one custom span from the logger to its row and on into the upload. The backend is set up
 * before the host starts, then the span is reported, and a second core session ends the first so
 * the plugin syncs it.
 */
package ai.belmetor.apm.jobs

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomSpanJobTest {
    @Test
    fun `a reported span is stored under the session and uploaded with it under css`() {
        val backend = ApmHost.backend()
        val plugin = ApmHost.start()
        val session = ApmServiceLocator.getSessionHandler().currentSessionId!!

        val start = EventTimeMetricCapture()
        // The padded name is stored trimmed, as the assertion below shows.
        ApmServiceLocator.getBelmetorLogger().reportCustomSpanMetrics("  Checkout  ", start, EventTimeMetricCapture())
        ApmHost.await { ApmHost.rows("apm_custom_spans").isNotEmpty() }
        val row = ApmHost.rows("apm_custom_spans").single()
        assertEquals(listOf("Checkout", session, "${start.timeStampMicro}"), listOf(row["name"], row["apm_session_id"], row["start_time"]))

        // The next core session ends this one and the plugin syncs it.
        plugin.onCoreEvent(IBGSdkCoreEvent.V3Session.V3SessionStarted("core-2"))
        ApmHost.await { backend.received.isNotEmpty() }
        // The upload nests the span under sessions[0].css.csl[0], where n is the name and st is
        // the start stamp as a number, not as text as in the row.
        val uploaded = JSONObject(backend.received.single().body).getJSONArray("sessions").getJSONObject(0)
        val span = uploaded.getJSONObject("css").getJSONArray("csl").getJSONObject(0)
        assertEquals(listOf("core-1", "Checkout", start.timeStampMicro), listOf(uploaded["core_session_id"], span["n"], span["st"]))
        backend.stop()
    }
}
