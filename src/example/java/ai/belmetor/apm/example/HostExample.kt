package ai.belmetor.apm.example

import ai.belmetor.apm.jobs.ApmHost
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import android.app.Activity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The host's part, run by `mvn -B -Pexample test`: the module inside the core stand-in, one
 * session of app use, and what the backend stand-in received when the session was synced.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val backend = ApmHost.backend()
        val plugin = ApmHost.start()

        // An activity shown and left; the app goes to the background with it.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy()
        plugin.onBackground()

        // One network log, delivered as the core's interceptors do.
        ApmHost.deliver(ApmHost.networkLog("https://api.shop.test/items"))

        ApmHost.await { ApmHost.rows("apm_network_logs").isNotEmpty() }
        // The next core session ends this one, and the plugin syncs it.
        plugin.onCoreEvent(IBGSdkCoreEvent.V3Session.V3SessionStarted("core-2"))
        ApmHost.await { backend.received.isNotEmpty() }
        backend.received.forEach { println("${it.method} ${it.path}\n${JSONObject(it.body).toString(2)}") }
        backend.stop()
    }
}
