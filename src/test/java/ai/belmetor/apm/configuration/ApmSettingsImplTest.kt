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
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apm_settings_test", 0)
    private val settings = ApmSettingsImpl(LimitConstraintApplier(), null) { prefs }

    /** With every flag on the gate is open; any one flag off closes it. */
    private fun assertGate(gate: () -> Boolean, vararg flags: (Boolean) -> Unit) {
        flags.forEach { it(true) }
        assertTrue(gate())
        flags.forEach { flag ->
            flag(false)
            assertFalse(gate())
            flag(true)
        }
    }

    @Test
    fun `each feature gate combines APM, the backend flag and the app switch`() {
        val apm = arrayOf<(Boolean) -> Unit>(settings::setScreenLoadingEnabled, settings::setNetworkTracingEnabled)
        val autoUi = arrayOf<(Boolean) -> Unit>(*apm, settings::setAppLaunchEnabled, settings::setScreenshotCaptureEnabled)
        assertGate(settings::isColdStartEnabled, *apm)
        assertGate(settings::isFrozenFrameEnabled, *autoUi)
        assertGate(settings::isPersistentCacheEnabled, *autoUi, settings::setExternalTraceEnabled, settings::setAnrDetectionEnabled)
        assertGate(settings::isCompressionEnabled, *apm, settings::setUserStepsTrackingEnabled, settings::setEncryptionEnabled)
        assertGate(settings::isSessionReplayEnabled, *apm, settings::setSessionReplayEnabled)
        assertGate({ settings.isFeatureFlagEnabled("cold") }, *apm, settings::setActivityTracingEnabled, settings::setCrashReportingEnabled)
        assertGate({ settings.isFeatureFlagEnabled("hot") }, *apm, settings::setHotAppLaunchAvailable, settings::setAnrCaptureEnabled)
        assertGate({ settings.isFeatureFlagEnabled("warm") }, *apm, settings::setPushNotificationEnabled, settings::setBackgroundSyncEnabled)
    }

    @Test
    fun `a rate limit holds for the server's period from the last request's start`() {
        settings.setBatteryThreshold(60)
        settings.setSamplingRate(System.currentTimeMillis())
        assertTrue(settings.isAutoDetectEnabled())
        settings.setSamplingRate(System.currentTimeMillis() - 61_000)
        assertFalse(settings.isAutoDetectEnabled())
        settings.setSamplingRate(0)
        assertFalse(settings.isAutoDetectEnabled())
    }
}
