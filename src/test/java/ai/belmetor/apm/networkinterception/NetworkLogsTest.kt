/*
 * Builds the v2 network-log path by hand, from a receiver in the core's shared registry through
 * the repository and handler into the cache, with fakes for settings, session and interception
 * config. An executor that runs work in place makes send() store its log before returning, so each
 * test can assert right after sending. Each test then reads the logs back for session "7" and
 * checks the filling, the listener and async-sanitizer rewrites, the stripping of query keys, the
 * attribute limits and pause. tearDown takes the receivers out of the shared registry so the next
 * test does not start with one left over.
 */
package ai.belmetor.apm.networkinterception

import ai.belmetor.apm.attributes.listeners.OnNetworkTraceListener
import ai.belmetor.apm.cache.handler.networklog.NetworkLogCacheHandlerImpl
import ai.belmetor.apm.cache.handler.networklog.NetworkLogDbHandlerImpl
import ai.belmetor.apm.cache.handler.networklog.NetworkLogRecorderImpl
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.di.NetworkLogCacheProvider
import ai.belmetor.apm.handler.attributes.AttributesHandlerImpl
import ai.belmetor.apm.handler.networklog.NetworkLogHandlerImpl
import ai.belmetor.apm.handler.session.SessionHandler
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.model.NetworkTrace
import ai.belmetor.apm.networkinterception.configuration.ExcludedKeys
import ai.belmetor.apm.networkinterception.configuration.NetworkInterceptionConfigurations
import ai.belmetor.apm.networkinterception.map.NetworkInterceptionMapper
import ai.belmetor.apm.networkinterception.repository.NetworkLogStoreImpl
import ai.belmetor.apm.networkinterception.sanitization.SanitizerConfiguration
import ai.belmetor.apm.networkinterception.sanitization.SanitizerFactory
import ai.belmetor.apm.networkinterception.sanitization.SanitizerProvider
import ai.belmetor.apm.networkinterception.v2.AsyncNetworkLogReceiver
import ai.belmetor.apm.networkinterception.v2.InterceptionConfigurations
import ai.belmetor.apm.networkinterception.v2.NetworkLogReceiverController
import ai.belmetor.apm.networkinterception.v2.NetworkLogRepository
import ai.belmetor.apm.networkinterception.v2.attribute.NetworkTraceAttributeExtractor
import ai.belmetor.apm.networkinterception.v2.attribute.TraceAttributeSanitizer
import ai.belmetor.apm.networkinterception.v2.latencyspans.NetworkLatencySpanMapper
import ai.belmetor.apm.networkinterception.v2.latencyspans.OkHttpEventCaptureMapper
import ai.belmetor.apm.networkinterception.v2.map.APMNetworkLogFactory
import ai.belmetor.apm.networkinterception.v2.map.APMNetworkLogFiller
import ai.belmetor.apm.sanitization.AsyncSanitizer
import ai.belmetor.apm.sanitization.OnCompleteCallback
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogSnapshot
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.model.common.Session
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel
import ai.belmetor.library.networkv2.NetworkManager
import ai.belmetor.library.networkv2.utils.IBGDomainProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy
import java.util.concurrent.Executor

/** The v2 path from the core's receiver registry to the stored logs of the session. */
@RunWith(RobolectricTestRunner::class)
class NetworkLogsTest {
    private val sessionId = "7"
    private val registry = NetworkInterceptionExternalServiceLocator.getNetworkLogReceiverRegistry()
    /**
     * Only the three named methods answer. Every other Boolean reads false, and every other value
     * falls back as fake describes.
     */
    private val settings = fake<ApmSettings> {
        when (it) {
            "getNetworkLogsRequestLimit" -> 200L
            "isNetworkEnabled", "isApmEnabled" -> true
            else -> null
        }
    }
    /**
     * Every current-session lookup answers a session built from sessionId, so all logs land under
     * "7".
     */
    private val sessionHandler = fake<SessionHandler> { if (it == "getCurrentSession") Session { sessionId } else null }
    private val config = fake<NetworkInterceptionConfigurations> {
        when (it) {
            "isSanitizationEnabled" -> true
            "getIgnoredKeys" -> ExcludedKeys.getExcludedKeys()
            else -> null
        }
    }
    private val store = NetworkLogStoreImpl { null }
    private val attributes = AttributesHandlerImpl()
    private lateinit var handler: NetworkLogHandlerImpl

    @Before
    fun setUp() {
        // The SDK's base URL marks sdk.example.test as the SDK's own host, which the
        // query-stripping test depends on.
        System.setProperty(NetworkManager.BASE_URL_PROPERTY, "https://sdk.example.test")
        DatabaseManager.init(RuntimeEnvironment.getApplication())
        val database = NetworkLogCacheProvider()
        val logger = InternalApmLogger(settings)
        // The handler records through both the cache and database handlers and asks the supplier
        // for its sanitizer.
        handler = NetworkLogHandlerImpl(
            NetworkLogRecorderImpl(NetworkLogCacheHandlerImpl(database), NetworkLogDbHandlerImpl(database), settings, null),
            store,
        ) {
            SanitizerProvider(
                SanitizerConfiguration(config, IBGDomainProvider),
                SanitizerFactory(NetworkInterceptionMapper(), settings, store, logger),
            ).getSanitizer(2)
        }
        // Called before the receiver is wired, so nothing sent can reach the handler ahead of
        // them.
        handler.reset()
        handler.clear()
        // The attribute sanitizer lets keys of up to 30 and values of up to 60 characters pass, as
        // the attribute test checks at 30, 31, 60 and 61.
        val repository = NetworkLogRepository(
            APMNetworkLogFactory(sessionHandler),
            APMNetworkLogFiller(OkHttpEventCaptureMapper(), NetworkLatencySpanMapper(), sessionHandler),
            NetworkTraceAttributeExtractor(
                { attributes }, Mapper<APMNetworkLog, NetworkTrace> { NetworkTrace(it) },
                TraceAttributeSanitizer(logger, 30, 60), settings,
            ),
            handler,
        )
        // Runs each runnable on the calling thread, for both the receiver and the controller.
        val direct = Executor { it.run() }
        // start() registers the receiver the first supplier builds into the registry that send()
        // walks.
        NetworkLogReceiverController(
            { AsyncNetworkLogReceiver(direct, repository) }, { registry }, direct,
            InterceptionConfigurations(settings, NetworkInterceptionExternalServiceLocator.getConfigurationProvider()),
        ).start()
    }

    @After
    fun tearDown() = registry.items.forEach { registry -= it }

    @Test
    fun `a log from the registry is filled and stored under the session`() {
        send("https://a.test/items")
        val log = handler.getNetworkLogs(sessionId).single()
        assertEquals("https://a.test/items" to "GET", log.url to log.method)
        assertEquals(200, log.responseCode)
        // The model's start of 1000 ms is stored as 1000000 µs, and its 2500000 duration is stored
        // as 2500.
        assertEquals(1_000_000L to 2_500L, log.startTime to log.totalDuration)
        // Request headers are stored as JSON object text.
        assertEquals("1", JSONObject(log.requestHeaders!!).getString("X-Req"))
        assertEquals("application/json", log.responseContentType)
        assertEquals(sessionId, log.sessionId)
        // Logs are kept per session, so another id finds none.
        assertEquals(emptyList<APMNetworkLog>(), handler.getNetworkLogs("8"))
    }

    @Test
    fun `the listener rewrites a log and drops the one it returns null for`() {
        // Returning null drops a log; a copy with new fields replaces it.
        store.setNetworkLogListener { if (it.url!!.endsWith("drop")) null else it.copy(url = it.url + "?r=1", requestHeaders = mapOf("a" to "b")) }
        send("https://a.test/keep")
        send("https://a.test/drop")
        val log = handler.getNetworkLogs(sessionId).single()
        assertEquals("https://a.test/keep?r=1", log.url)
        assertEquals("b", JSONObject(log.requestHeaders!!).getString("a"))
        // A log the listener changed is flagged as modified.
        assertEquals(true, log.modified)
    }

    @Test
    fun `the async sanitizer rewrites a log and drops the one it completes with null`() {
        // The sanitizer completes through the callback, and a null completion drops the log just
        // like the listener's null.
        store.setSanitizer(object : AsyncSanitizer<NetworkLogSnapshot> {
            override fun sanitize(item: NetworkLogSnapshot, onComplete: OnCompleteCallback<NetworkLogSnapshot>) =
                onComplete.onComplete(if (item.url!!.endsWith("drop")) null else item.copy(url = "https://a.test/masked"))
        })
        send("https://a.test/keep")
        send("https://a.test/drop")
        assertEquals(listOf("https://a.test/masked"), handler.getNetworkLogs(sessionId).map { it.url })
    }

    @Test
    fun `query keys are stripped from the SDK's own URLs only`() {
        // On the SDK's host, application_token and UUID leave the query while both q values stay
        // in order; the other host keeps its lowercase uuid.
        send("https://sdk.example.test/api?application_token=t&UUID=u&q=1&q=2")
        send("https://a.test/api?uuid=u")
        assertEquals(
            listOf("https://sdk.example.test/api?q=1&q=2", "https://a.test/api?uuid=u"),
            handler.getNetworkLogs(sessionId).map { it.url },
        )
    }

    @Test
    fun `attributes keep to the key and value limits of matching listeners`() {
        // From this matching listener, padding is trimmed and the 30-character key and
        // 60-character value stay. The 31-character key, the 61-character value, the empty key and
        // the empty value are dropped, and the null value is kept.
        attributes.addOnNetworkTraceListener(listener(true, mapOf(
            " ok " to " v ", "k".repeat(30) to "v".repeat(60), "k".repeat(31) to "v",
            "long" to "v".repeat(61), "" to "x", "empty" to "", "none" to null,
        )))
        // A listener whose predicate answers false adds nothing.
        attributes.addOnNetworkTraceListener(listener(false, mapOf("other" to "x")))
        send("https://a.test/items")
        assertEquals(
            mapOf("ok" to "v", "k".repeat(30) to "v".repeat(60), "none" to null),
            handler.getNetworkLogs(sessionId).single().attributes,
        )
    }

    @Test
    fun `pause keeps new logs out and resume lets them in`() {
        // A log sent while paused is not stored, even after resume.
        handler.pause()
        send("https://a.test/paused")
        handler.resume()
        send("https://a.test/resumed")
        assertEquals(listOf("https://a.test/resumed"), handler.getNetworkLogs(sessionId).map { it.url })
    }

    private fun send(url: String) {
        // One shared reference ties the start and the finished log of a request together for every
        // receiver.
        val reference = Any()
        registry.items.forEach { it.onNetworkRequestStarted(reference) }
        val model = NetworkLogModel().apply {
            clientId = 0
            startTimestampMs = 1_000
            durationMus = 2_500_000
            this.url = url
            request = NetworkLogRequestModel().apply { method = "GET"; headers = mapOf("X-Req" to "1") }
            response = NetworkLogResponseModel().apply { responseCode = 200; headers = mapOf("Content-Type" to "application/json") }
        }
        registry.items.forEach { it.onNetworkLogCreated(reference, model) }
    }

    /**
     * Builds a trace listener whose predicate answers matches and whose attributes on finish are
     * result.
     */
    private fun listener(matches: Boolean, result: Map<String, String?>) =
        object : OnNetworkTraceListener({ matches }) {
            override fun addAttributesOnFinish(trace: NetworkTrace) = result
        }

    /**
     * A JDK dynamic proxy of interface T that answers by method name only; argument values are
     * ignored.
     */
    private inline fun <reified T> fake(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            answer(method.name) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                java.lang.Float.TYPE -> 0f
                java.lang.Double.TYPE -> 0.0
                else -> null
            }
        } as T
}
