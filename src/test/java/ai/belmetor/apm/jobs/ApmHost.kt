package ai.belmetor.apm.jobs

import ai.belmetor.apm.APMPlugin
import ai.belmetor.backend.BackendStandIn
import ai.belmetor.library.Belmetor
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel
import ai.belmetor.library.networkv2.NetworkManager
import ai.belmetor.library.settings.SettingsManager
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the module as a host does, and waits for what it does off the caller's thread. */
object ApmHost {
    /** The backend's "apm" configuration with APM and every feature on. */
    fun config(): JSONObject = JSONObject().put("apm", JSONObject()
        .put("enabled", true).put("cold_app_launch_enabled", true).put("hot_app_launch_enabled", true)
        .put("warm_app_launch_enabled", true).put("ui_traces_enabled", true).put("custom_ui_traces_enabled", true)
        .put("screen_loading_enabled", true).put("end_screen_loading_enabled", true)
        .put("screen_rendering_enabled", true).put("fragment_spans_enabled", true).put("network_enabled", true)
        .put("sync_interval", 0)
        .put("custom_spans", JSONObject().put("enabled", true))
        .put("traces", JSONObject().put("enabled", true).put("attributes_enabled", true))
        .put("compose_spans", JSONObject().put("enabled", true))
        .put("ui", JSONObject().put("webviews", JSONObject().put("enabled", true))))

    /** The core built, the plugin attached and started, the configuration applied, a core session. */
    fun start(config: JSONObject = config(), coreSession: String = "core-1"): APMPlugin {
        val app = RuntimeEnvironment.getApplication()
        Belmetor.build(app)
        SettingsManager.getInstance().setAppToken("app-token")
        return APMPlugin().apply {
            onAttach(app)
            onStart()
            onCoreEvent(IBGSdkCoreEvent.FeaturesFetched(config.toString()))
            onCoreEvent(IBGSdkCoreEvent.V3Session.V3SessionStarted(coreSession))
            await { true }
        }
    }

    /** The backend stand-in, started, with the uploads pointed at it. */
    fun backend(): BackendStandIn = BackendStandIn().start().also {
        System.setProperty(NetworkManager.BASE_URL_PROPERTY, it.baseUrl)
    }

    /** A finished GET to [url] that took 120 ms and was answered 200, as the core's interceptors report it. */
    fun networkLog(url: String) = NetworkLogModel().apply {
        this.url = url
        startTimestampMs = System.currentTimeMillis()
        durationMus = 120_000
        request = NetworkLogRequestModel().apply { method = "GET" }
        response = NetworkLogResponseModel().apply { responseCode = 200 }
    }

    /** Delivers [log] to every receiver in the core's registry, start first, as the core's interceptors do. */
    fun deliver(log: NetworkLogModel) {
        val reference = Any()
        NetworkInterceptionExternalServiceLocator.getNetworkLogReceiverRegistry().items.forEach {
            it.onNetworkRequestStarted(reference)
            it.onNetworkLogCreated(reference, log)
        }
    }

    /** Runs the main thread's queue until [condition] holds, for at most five seconds. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
        } while (System.currentTimeMillis() < end)
        fail("timed out")
    }

    /** The rows of [table] as column maps. */
    fun rows(table: String): List<Map<String, String?>> =
        DatabaseManager.getInstance().openDatabase().query(table, null, null, null, null, null, null).use { c ->
            List(c.count) { c.moveToNext(); c.columnNames.associateWith { c.getString(c.getColumnIndex(it)) } }
        }
}
