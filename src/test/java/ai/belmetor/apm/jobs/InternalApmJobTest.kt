/*
 * Plays the calls a cross-platform host makes. It starts a UI trace with a microsecond start, ends
 * it with screen-rendering data 500000 microseconds later, and asks four questions whose answers
 * arrive through callbacks. The answers are gathered in a map and awaited together with the trace
 * getting its duration. The tolerance comes from the config passed to start, and the refresh rate
 * comes from the window's display.
 */
package ai.belmetor.apm.jobs

import ai.belmetor.apm.InternalAPM
import ai.belmetor.apm.configuration.cp.APMFeature
import ai.belmetor.apm.screenrendering.models.cp.BelmetorScreenRenderingData
import ai.belmetor.library.settings.SettingsManager
import android.app.Activity
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION
import com.android.internal.policy.PhoneWindow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay.getDefaultDisplay
import java.util.Collections

/** Job 7: a cross-platform host starts and ends a UI trace and asks for availability, refresh rate and tolerance. */
@RunWith(RobolectricTestRunner::class)
class InternalApmJobTest {
    @Test
    fun `cross-platform UI trace is stored and the callbacks answer`() {
        SettingsManager.getInstance().setCurrentPlatform(4)
        // The tolerance placed in the config's apm object comes back as the Long 250.
        ApmHost.start(ApmHost.config().apply { getJSONObject("apm").put("screen_rendering_tolerance", 250) })
        Robolectric.buildActivity(Activity::class.java).setup()
        // Robolectric's activity context has no display; a window context has one.
        val window = PhoneWindow(RuntimeEnvironment.getApplication().createWindowContext(getDefaultDisplay(), TYPE_APPLICATION, null))
        shadowOf(window.context.display).setRefreshRate(90f)
        // Milliseconds times 1000 give the microsecond stamp the cross-platform calls take.
        val start = System.currentTimeMillis() * 1000
        InternalAPM._startUiTraceCP("Home", start, 1)
        // Ending 500000 microseconds after the start gives the stored duration "500000".
        InternalAPM._endAutoUiTraceWithScreenRendering(BelmetorScreenRenderingData(1), start + 500_000)
        // Synchronized because the callbacks write while the await below reads; a size of 4 means
        // every question was answered.
        val answers = Collections.synchronizedMap(mutableMapOf<String, Any?>())
        InternalAPM._isFeatureEnabledCP(APMFeature.UI_TRACE, "") { answers["ui"] = it }
        InternalAPM._isFeatureEnabledCP("unknown", "") { answers["unknown"] = it }
        InternalAPM._getDeviceRefreshRateCP(window) { answers["rate"] = it }
        InternalAPM._getToleranceValueForScreenRenderingCP { answers["tolerance"] = it }

        ApmHost.await { answers.size == 4 && ApmHost.rows("apm_ui_traces").any { it["duration"] != null } }
        val trace = ApmHost.rows("apm_ui_traces").single()
        assertEquals(listOf("Home", "500000", ApmHost.rows("apm_sessions").single()["id"]),
            listOf(trace["name"], trace["duration"], trace["session_id"]))
        assertEquals(true to false, answers["ui"] to answers["unknown"])
        assertEquals(90f to 250L, answers["rate"] to answers["tolerance"])
    }
}
