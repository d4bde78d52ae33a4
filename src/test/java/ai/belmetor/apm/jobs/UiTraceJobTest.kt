package ai.belmetor.apm.jobs

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.model.EventTimeMetricCapture
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiTraceJobTest {
    private fun showAndLeave(report: Boolean = false) = Robolectric.buildActivity(Activity::class.java).setup().also {
        if (report) ApmServiceLocator.getBelmetorLogger().reportScreenLoadingMetric(Activity::class.java, EventTimeMetricCapture())
        Thread.sleep(200) // the app leaves the screen after its end of loading is taken
        it.pause().stop().destroy()
    }

    @Test
    fun shownActivityGivesATraceWithScreenLoadingAndRenderingAndTheSwitchesTakeThemAway() {
        ApmHost.start()
        val facade = ApmServiceLocator.getBelmetorLogger()
        val session = ApmHost.rows("apm_sessions").single()["id"]
        showAndLeave(report = true)
        ApmHost.await { ApmHost.rows("apm_ui_loading").isNotEmpty() && ApmHost.rows("apm_screen_rendering").isNotEmpty() }
        val trace = ApmHost.rows("apm_ui_traces").single()
        assertEquals(session, trace["session_id"])
        val loading = ApmHost.rows("apm_ui_loading").single()
        assertEquals(trace["id"], loading["ui_trace_id"])
        assertTrue(loading["stages"], "esl_mus" in loading["stages"]!!)
        assertEquals(trace["id"], ApmHost.rows("apm_screen_rendering").single()["ui_trace_id"])

        // Screen loading and rendering off: their stored rows are dropped and the next trace comes alone.
        facade.setScreenLoadingEnabled(false)
        facade.setScreenRenderingEnabled(false)
        showAndLeave(report = true)
        ApmHost.await { ApmHost.rows("apm_ui_traces").count { it["duration"] != null } == 2 }
        assertEquals(0, ApmHost.rows("apm_ui_loading").size)
        assertEquals(0, ApmHost.rows("apm_screen_rendering").size)
        // Auto UI traces off: the stored traces are dropped and the next activity gives none.
        facade.setAutoUiTraceEnabled(false)
        showAndLeave()
        ApmHost.await { true }
        assertEquals(0, ApmHost.rows("apm_ui_traces").size)
    }
}
