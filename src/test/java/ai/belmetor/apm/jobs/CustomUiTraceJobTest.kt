/*
 * Starts one custom UI trace on a background thread with its own looper and one on the main
 * looper, then ends the main one. Among the stored rows it expects only the main-thread trace,
 * under the current session.
 */
package ai.belmetor.apm.jobs

import ai.belmetor.apm.di.ApmServiceLocator
import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CustomUiTraceJobTest {
    @Test
    fun traceStartedAndEndedOnTheMainThreadIsStoredAndOneFromAnotherThreadIsNot() {
        ApmHost.start()
        val facade = ApmServiceLocator.getBelmetorLogger()
        val session = ApmHost.rows("apm_sessions").single()["id"]
        Robolectric.buildActivity(Activity::class.java).setup()

        // Looper.prepare gives the worker thread the looper that startCustomUiTrace is handed;
        // join makes sure that call has finished before the main trace starts.
        thread { Looper.prepare(); facade.startCustomUiTrace("Background", Looper.myLooper()) }.join()
        facade.startCustomUiTrace("Checkout", Looper.getMainLooper())
        ApmHost.await { true }
        facade.endCustomUiTrace(Looper.getMainLooper())
        ApmHost.await { ApmHost.rows("apm_ui_traces").any { it["name"] == "Checkout" && it["duration"] != null } }

        // The shown activity's own (auto) trace is stored too, under the activity's name.
        val trace = ApmHost.rows("apm_ui_traces").filter { it["name"] != "Activity" }.single()
        assertEquals("Checkout", trace["name"])
        assertEquals(session, trace["session_id"])
    }
}
