/*
 * Checks ApmSettingsImpl over Robolectric shared preferences in two ways: how each feature gate
 * combines several setters, and how the rate-limit check reads a stored period and request start
 * time. Both tests write through one settings object. Each assertion therefore depends on the
 * flags or times set just before it.
 */
package ai.belmetor.apm.configuration

import ai.belmetor.library.util.LimitConstraintApplier
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApmSettingsImplTest {
    /**
     * Handed to the settings through the trailing lambda, so values set in a test are read back by
     * the getters of that same test.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apm_settings_test", 0)
    private val settings = ApmSettingsImpl(LimitConstraintApplier(), null) { prefs }

    /** With every flag on the gate is open; any one flag off closes it. */
    private fun assertGate(gate: () -> Boolean, vararg flags: (Boolean) -> Unit) {
        // All flags go on first because a gate's own flags may not have been set yet. Only then
        // can the open-gate assertion hold.
        flags.forEach { it(true) }
        assertTrue(gate())
        // Each flag is turned off alone and restored before the next one. A failing assertion then
        // points to the single flag that should have closed the gate. For three flags this gives
        // one true check and three false checks.
        flags.forEach { flag ->
            flag(false)
            assertFalse(gate())
            flag(true)
        }
    }

    @Test
    fun `each feature gate combines APM, the backend flag and the app switch`() {
        val apm = arrayOf<(Boolean) -> Unit>(settings::setApmFeatureAvailable, settings::setApmSdkEnabled)
        val autoUi = arrayOf<(Boolean) -> Unit>(*apm, settings::setAutoUiTracesFeatureEnabled, settings::setAutoUiTracesSdkEnabled)
        assertGate(settings::isApmEnabled, *apm)
        assertGate(settings::isAutoUiTracesEnabled, *autoUi)
        // A gate's list is its parent's list plus its own pair. Screen loading needs the two APM
        // flags, the two auto UI trace flags and its own two, six setters in all.
        assertGate(settings::isScreenLoadingEnabled, *autoUi, settings::setScreenLoadingFeatureEnabled, settings::setScreenLoadingSdkEnabled)
        assertGate(settings::isScreenRenderingEnabled, *apm, settings::setScreenRenderingFeatureEnabled, settings::setScreenRenderingSdkEnabled)
        // Network has only a feature flag beside the APM pair, so three setters decide it.
        assertGate(settings::isNetworkEnabled, *apm, settings::setNetworkFeatureEnabled)
        // App launch gates share one method keyed by launch type. Each of cold, hot and warm has
        // its own feature and SDK pair.
        assertGate({ settings.isAppLaunchEnabled("cold") }, *apm, settings::setColdAppLaunchFeatureEnabled, settings::setColdAppLaunchSdkEnabled)
        assertGate({ settings.isAppLaunchEnabled("hot") }, *apm, settings::setHotAppLaunchFeatureEnabled, settings::setHotAppLaunchSdkEnabled)
        assertGate({ settings.isAppLaunchEnabled("warm") }, *apm, settings::setWarmAppLaunchFeatureEnabled, settings::setWarmAppLaunchSdkEnabled)
    }

    @Test
    fun `a rate limit holds for the server's period from the last request's start`() {
        // With a 60-second period, a request started now is inside the period and one started 61 s
        // ago is past it. A start of 0, the epoch, is long past as well.
        settings.setRateLimitPeriod(60)
        settings.setLastRequestStartedAt(System.currentTimeMillis())
        assertTrue(settings.isRateLimited())
        settings.setLastRequestStartedAt(System.currentTimeMillis() - 61_000)
        assertFalse(settings.isRateLimited())
        settings.setLastRequestStartedAt(0)
        assertFalse(settings.isRateLimited())
    }
}
