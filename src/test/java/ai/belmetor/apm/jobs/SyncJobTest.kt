/*
 * Runs an activity through its whole lifecycle so the first session holds UI-trace and app-launch
 * data, then reports two more core sessions. Each new session ends the previous one and leads to a
 * further upload: core-1 heads the first body and core-2 heads the second. The core-facing data
 * and readiness lookups then answer for core-1.
 */
package ai.belmetor.apm.jobs

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import android.app.Activity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 13: an ended session goes up with its features' data; the core gets V3 data and readiness. */
@RunWith(RobolectricTestRunner::class)
class SyncJobTest {
    @Test
    fun endedSessionIsUploadedOnceAndAnsweredToTheCore() {
        val backend = ApmHost.backend()
        val plugin = ApmHost.start()
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy()
        ApmHost.await { ApmHost.rows("apm_ui_traces").isNotEmpty() }

        plugin.onCoreEvent(IBGSdkCoreEvent.V3Session.V3SessionStarted("core-2"))
        ApmHost.await { backend.received.isNotEmpty() }
        val sessions = JSONObject(backend.received.single().body).getJSONArray("sessions")
        assertEquals("core-1", sessions.getJSONObject(0).getString("core_session_id"))
        // The first session's upload carries both the "uis" and "al" sections.
        assertTrue(sessions.getJSONObject(0).has("uis") && sessions.getJSONObject(0).has("al"))

        plugin.onCoreEvent(IBGSdkCoreEvent.V3Session.V3SessionStarted("core-3"))
        ApmHost.await { backend.received.size == 2 }
        // The second body starts with core-2, so core-1 was not sent again.
        assertEquals("core-2", JSONObject(backend.received[1].body).getJSONArray("sessions").getJSONObject(0).getString("core_session_id"))

        val data = ApmServiceLocator.getFeatureSessionDataController().getSessionsData(listOf("core-1"))
        assertTrue((data["core-1"] as JSONObject).has("uis"))
        assertEquals(setOf("core-1"), ApmServiceLocator.getSessionDataReadiness().isDataReady(listOf("core-1")).keys)
        backend.stop()
    }
}
