/*
 * Starts the module through ApmHost with the backend flag off, then toggles APM through the
 * facade. After each step it checks the settings gate, the network log receiver registry and the
 * apm_network_logs table.
 */
package ai.belmetor.apm.jobs

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: APM refused while the account lacks it; turned off, it ends running work, drops caches and
 * stops taking network logs; turned on again, it takes them again. */
@RunWith(RobolectricTestRunner::class)
class ApmToggleJobTest {
    @Test
    fun refusedWithoutTheAccountAndOffDropsTheStoredWork() {
        val settings = ApmServiceLocator.getCoreConfiguration()
        val facade = ApmServiceLocator.getBelmetorLogger()
        // The backend turns APM off here, so the facade's true leaves the gate closed.
        val plugin = ApmHost.start(ApmHost.config().apply { getJSONObject("apm").put("enabled", false) })
        facade.setApmEnabled(true)
        assertFalse(settings.isApmEnabled)

        // A new fetch with APM on changes the backend flag. With the facade called again, both
        // sides are on and the gate opens.
        plugin.onCoreEvent(IBGSdkCoreEvent.FeaturesFetched(ApmHost.config().toString()))
        facade.setApmEnabled(true)
        assertTrue(settings.isApmEnabled)
        val registry = NetworkInterceptionExternalServiceLocator.getNetworkLogReceiverRegistry()
        // The test waits for a receiver to appear in the registry before delivering a log.
        ApmHost.await { registry.items.isNotEmpty() }
        ApmHost.deliver(NetworkLogModel().apply { url = "https://api.shop.test/cart" })
        ApmHost.await { ApmHost.rows("apm_network_logs").isNotEmpty() }

        facade.setApmEnabled(false)
        assertFalse(settings.isApmEnabled)
        // Rows may be removed after the call returns, so the test polls until the table is empty.
        ApmHost.await { ApmHost.rows("apm_network_logs").isEmpty() }
        assertTrue(registry.items.isEmpty())
        ApmHost.deliver(NetworkLogModel().apply { url = "https://api.shop.test/pie" })
        // A fixed wait, since there is no event to poll for. A log stored despite the empty
        // registry would appear within this time.
        Thread.sleep(300)
        assertTrue(ApmHost.rows("apm_network_logs").isEmpty())

        // Once APM is back on, a receiver registers again and the same URL is stored.
        facade.setApmEnabled(true)
        ApmHost.await { registry.items.isNotEmpty() }
        ApmHost.deliver(NetworkLogModel().apply { url = "https://api.shop.test/pie" })
        ApmHost.await { ApmHost.rows("apm_network_logs").isNotEmpty() }
    }
}
