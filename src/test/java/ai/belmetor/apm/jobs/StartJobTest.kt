/*
 * Starts the plugin, checks that the APM switch is on and waits until a network-log receiver is
 * registered, then reports a second core session. The first APM session, opened for "core-1" at
 * start, gets an end time. The new one for "core-2" stays open with end time "0".
 */
package ai.belmetor.apm.jobs

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: attached, configured by the backend, features started, one APM session per core session. */
@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    @Test
    fun startsFeaturesAndOpensAnApmSessionPerCoreSession() {
        val plugin = ApmHost.start()
        assertTrue(ApmServiceLocator.getCoreConfiguration().isApmEnabled)
        // A registered receiver shows the features were started.
        ApmHost.await { NetworkInterceptionExternalServiceLocator.getNetworkLogReceiverRegistry().items.isNotEmpty() }

        plugin.onCoreEvent(IBGSdkCoreEvent.V3Session.V3SessionStarted("core-2"))
        val sessions = ApmHost.rows("apm_sessions")
        assertEquals(listOf("core-1", "core-2"), sessions.map { it["core_session_id"] })
        assertNotEquals("0", sessions[0]["end_time"])
        assertEquals("0", sessions[1]["end_time"])
    }
}
