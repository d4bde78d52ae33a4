/*
 * Checks how FrameMetricsCalculator marks a frame slow or frozen from its draw duration, the
 * display refresh rate and the tolerance held in settings. classify sets the rate on the shadow
 * display, stores the tolerance and builds FrameMetrics with only DRAW_DURATION filled. It then
 * returns the two flags of the calculated result. The calculator and the settings are shared, so
 * each call overwrites the previous rate and tolerance.
 */
package ai.belmetor.apm.screenrendering

import ai.belmetor.apm.configuration.ApmSettingsImpl
import ai.belmetor.apm.screenrendering.calculator.FrameMetricsCalculator
import ai.belmetor.library.util.LimitConstraintApplier
import android.view.FrameMetrics
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION
import com.android.internal.policy.PhoneWindow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
class FrameMetricsCalculatorTest {
    private val settings = ApmSettingsImpl(LimitConstraintApplier(), null) {
        RuntimeEnvironment.getApplication().getSharedPreferences("frames_test", 0)
    }
    private val calculator = FrameMetricsCalculator(settings)
    private val window = PhoneWindow(
        RuntimeEnvironment.getApplication().createWindowContext(ShadowDisplay.getDefaultDisplay(), TYPE_APPLICATION, null)
    )

    /** (slow, frozen) of a frame drawn in [drawMs] at [refreshRate] Hz with [toleranceMicros]. */
    private fun classify(drawMs: Long, refreshRate: Float, toleranceMicros: Long): Pair<Boolean, Boolean> {
        shadowOf(window.context.display).setRefreshRate(refreshRate)
        settings.setScreenRenderingTolerance(toleranceMicros)
        // FrameMetrics durations are in nanoseconds, so 20 ms becomes 20_000_000.
        val metrics = FrameMetricsBuilder().setMetric(FrameMetrics.DRAW_DURATION, drawMs * 1_000_000).build()
        return calculator.calculateFrameRendering(window, metrics).let { it.isSlow to it.isFrozen }
    }

    @Test
    fun `slow and frozen frames follow the refresh rate and the tolerance`() {
        // The cases fit a frame budget of 1000 / rate ms. At 60 Hz, 20 ms exceeds 16.7 ms and is
        // slow. At 30 Hz it fits within 33.3 ms. A tolerance of 5_000 µs raises 16.7 ms to 21.7
        // ms. At 120 Hz, 12 ms exceeds 8.3 ms. 800 ms is both slow and frozen.
        assertEquals(true to false, classify(20, 60f, 0))
        assertEquals(false to false, classify(20, 30f, 0))
        assertEquals(false to false, classify(20, 60f, 5_000))
        assertEquals(true to false, classify(12, 120f, 0))
        assertEquals(true to true, classify(800, 60f, 0))
    }
}
