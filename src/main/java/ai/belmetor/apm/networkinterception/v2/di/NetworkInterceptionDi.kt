/*
 * Builds the version-2 network interception graph. getNetworkInterceptor lazily creates a single
 * controller on its first call. Each time the controller's receiver provider is invoked, it makes
 * an asynchronous receiver with a new repository, and every repository gets its own factory,
 * filler and attribute extractor built from service-locator lookups. The controller and all
 * receivers share one executor.
 */
package ai.belmetor.apm.networkinterception.v2.di

import ai.belmetor.apm.common.concurrent.ConcurrentNamedExecutor
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.model.NetworkTrace
import ai.belmetor.apm.networkinterception.v2.AsyncNetworkLogReceiver
import ai.belmetor.apm.networkinterception.v2.InterceptionConfigurations
import ai.belmetor.apm.networkinterception.v2.NetworkLogReceiverController
import ai.belmetor.apm.networkinterception.v2.NetworkLogRepository
import ai.belmetor.apm.networkinterception.v2.RequestInterceptorV2
import ai.belmetor.apm.networkinterception.v2.attribute.NetworkTraceAttributeExtractor
import ai.belmetor.apm.networkinterception.v2.attribute.TraceAttribute
import ai.belmetor.apm.networkinterception.v2.attribute.TraceAttributeSanitizer
import ai.belmetor.apm.networkinterception.v2.latencyspans.NetworkLatencySpanMapper
import ai.belmetor.apm.networkinterception.v2.latencyspans.OkHttpEventCaptureMapper
import ai.belmetor.apm.networkinterception.v2.map.APMNetworkLogFactory
import ai.belmetor.apm.networkinterception.v2.map.APMNetworkLogFiller
import ai.belmetor.library.fill.Filler
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator
import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.util.threading.PoolProvider
import java.util.concurrent.Executor

internal object NetworkInterceptionDi {

    /**
     * The executor is created on first use and then reused, so the controller and all receivers
     * queue work on the same ordered executor from the pool.
     */
    private val executorLazy = lazy {
        ConcurrentNamedExecutor("APMNetworkLog", PoolProvider.getInstance().orderedExecutor)
    }

    /**
     * Key names are limited to 30 characters and values to 60, the same limits the sanitizer's
     * messages state.
     */
    private fun createSanitizer(): Sanitizer<TraceAttribute> =
        TraceAttributeSanitizer(ApmServiceLocator.getApmLogger(), 30, 60)

    private fun createAttributeExtractor(): NetworkTraceAttributeExtractor {
        // The handler lambda runs on each extract call, so a handler that is absent at that moment
        // makes extraction return null; the mapper wraps each log in a NetworkTrace.
        return NetworkTraceAttributeExtractor(
            handlerProvider = { ApmServiceLocator.getAttributesHandler() },
            mapper = Mapper<APMNetworkLog, NetworkTrace> { NetworkTrace(it) },
            sanitizer = createSanitizer(),
            configuration = ApmServiceLocator.getApmConfigurationProvider(),
        )
    }

    private fun createFiller(): Filler<APMNetworkLog, NetworkLogModel> {
        return APMNetworkLogFiller(
            okHttpEventMapper = OkHttpEventCaptureMapper(),
            okHttpLatencySpansMapper = NetworkLatencySpanMapper(),
            sessionHandler = ApmServiceLocator.getSessionHandler()
        )
    }

    private fun provideExecutor(): Executor = executorLazy.value

    /**
     * Nothing is cached here: each call builds a new factory, filler and extractor, reading the
     * session handler and other dependencies from the service locator at that moment.
     */
    fun createNetworkLogRepository(): NetworkLogRepository {
        val sessionHandler = ApmServiceLocator.getSessionHandler()

        val factory = APMNetworkLogFactory(sessionHandler = sessionHandler)
        val filler = createFiller()
        val attributeExtractor = createAttributeExtractor()
        return NetworkLogRepository(
            factory, filler, attributeExtractor, ApmServiceLocator.createNetworkLogHandler()
        )
    }

    private fun createInterceptionConfig(): InterceptionConfigurations {
        return InterceptionConfigurations(
            apmConfigurations = ApmServiceLocator.getApmConfigurationProvider(),
            networkConfiguration = NetworkInterceptionExternalServiceLocator.getConfigurationProvider()
        )
    }

    // Each receiver requested from the provider gets its own repository.
    private val networkInterceptorLazy = lazy(ApmServiceLocator.getSelfClass()) {
        // Initialization is synchronized on the object from getSelfClass, so concurrent first
        // calls build only one controller. The registry is looked up only when its lambda runs.
        NetworkLogReceiverController(
            receiverProvider = {
                AsyncNetworkLogReceiver(
                    executor = provideExecutor(), repository = createNetworkLogRepository()
                )
            },
            receiverRegistryProvider = {
                NetworkInterceptionExternalServiceLocator.getNetworkLogReceiverRegistry()
            },
            executor = provideExecutor(),
            configurations = createInterceptionConfig(),
        )
    }

    /**
     * This is static for Java callers, and each call returns the same controller.
     */
    @JvmStatic
    fun getNetworkInterceptor(): RequestInterceptorV2 = networkInterceptorLazy.value
}
