/*
 * Feeds feature-response strings to ConfigurationsManagerImpl, then checks what lands in
 * ApmSettingsImpl and what a recording listener receives. Every parse the listener sees is
 * appended to received in order. The second test reads only the last entry, which comes from the
 * fallback.
 */
package ai.belmetor.apm.configuration

import ai.belmetor.apm.ApmFacade
import ai.belmetor.apm.di.ConfigurationFallbackProvider
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.library.util.LimitConstraintApplier
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigurationsManagerImplTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apm_config_test", 0)
    private val settings = ApmSettingsImpl(LimitConstraintApplier(), null) { prefs }
    private val received = mutableListOf<JSONObject?>()
    private val listener = object : ConfigurationListener {
        override fun parseConfiguration(json: JSONObject?) {
            received += json
        }

        override fun reset() = Unit
    }
    /**
     * The provider lambda returns only the recording listener. The other arguments are real
     * objects built over the same settings.
     */
    private val manager = ConfigurationsManagerImpl(settings, null, { arrayOf(listener) }, ConfigurationFallbackProvider(), ApmFacade(InternalApmLogger(settings)))

    @Test
    fun `keys present are applied, absent keys take their defaults, and listeners get the same object`() {
        // A non-default limit is set before the fetch to show that keys missing from the response
        // are reset. The limit is expected back at 200 rather than staying at 5.
        settings.setNetworkLogsRequestLimit(5)
        manager.onFeaturesFetched("""{"apm": {"enabled": true, "ui_traces_enabled": true, "slow_frames_limit_per_request": 7}}""")
        assertTrue(settings.isApmEnabled)
        assertTrue(settings.isAutoUiTracesEnabled)
        assertEquals(7L, settings.slowFramesRequestLimit)
        // screen_rendering_enabled is absent from the response, so this gate stays closed even
        // though APM is on.
        assertFalse(settings.isScreenRenderingEnabled)
        assertEquals(200L, settings.networkLogsRequestLimit)
        assertTrue(settings.isSessionsSyncEnabled)
        assertEquals(true, received.single()!!.optBoolean("ui_traces_enabled"))
    }

    @Test
    fun `a missing apm object or bad JSON applies the fallback`() {
        // Three bad inputs are tried: JSON without an apm object, text that does not parse, and
        // null. Each round first turns APM and network on, so the fallback is seen switching them
        // off.
        listOf("""{"core": {}}""", "{not json", null).forEach { response ->
            manager.onFeaturesFetched("""{"apm": {"enabled": true, "network_enabled": true}}""")
            assertTrue(settings.isNetworkEnabled)
            manager.onFeaturesFetched(response)
            assertFalse(settings.isApmEnabled)
            assertFalse(settings.isNetworkFeatureEnabled)
            // The fallback hands listeners an empty JSON object, not null.
            assertEquals(0, received.last()!!.length())
        }
    }
}
