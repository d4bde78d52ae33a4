/*
 * Lazily builds and holds the compose spans objects (configurations, span handler, processor and
 * controller), wiring their dependencies from ServiceLocator. Each getter uses double-checked
 * locking on the shared service locator lock. A creator that lacks a dependency returns null,
 * which is not cached, so the next call tries again. Getters call one another while holding that
 * lock, which works because the JVM monitor is reentrant.
 */
package ai.belmetor.apm.compose.compose_spans

import ai.belmetor.apm.common.concurrent.ComposeSpansStreamer
import ai.belmetor.apm.compose.ComposeEventListener
import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpansConfigurationHandler
import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpansConfigurations
import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpansConfigurationsImpl
import ai.belmetor.apm.compose.compose_spans.handler.ComposeSpansCacheHandler
import ai.belmetor.apm.compose.compose_spans.handler.ComposeSpansCacheHandlerImpl
import ai.belmetor.apm.compose.compose_spans.handler.ComposeSpansHandler
import ai.belmetor.apm.compose.compose_spans.handler.ComposeSpansHandlerImpl
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpan
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanParser
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanSource
import ai.belmetor.apm.compose.compose_spans.model.transform.ComposeSpanContentValuesMapper
import ai.belmetor.apm.compose.compose_spans.model.transform.ComposeSpanListMapper
import ai.belmetor.apm.compose.compose_spans.model.transform.ComposeSpanModelMapper
import ai.belmetor.apm.compose.compose_spans.model.transform.ComposeSpanNameSanitizer
import ai.belmetor.apm.configuration.FeatureConfigurationHandler
import ai.belmetor.apm.di.ServiceLocator
import ai.belmetor.apm.networking.mapping.sessions.SessionFeatureMapper
import ai.belmetor.apm.networking.mapping.sessions.SessionMetaDataProvider
import ai.belmetor.library.factory.Factory
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.util.threading.PoolProvider
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

internal object ComposeSpansLocator {

    /**
     * Volatile fields let the unlocked first read see an instance that another thread published
     * under the lock.
     */
    @Volatile private var controller: ComposeSpansManager? = null

    @Volatile private var processor: ComposeEventProcessor? = null

    @Volatile private var configurations: ComposeSpansConfigurations? = null

    /**
     * Only a weak reference is kept. The processor and controller hold the handler strongly; once
     * nothing does, it can be collected and getSpanHandler builds a new one.
     */
    @Volatile private var handlerRef: WeakReference<ComposeSpansHandler>? = null

    fun getController(): ComposeSpansManager? = controller ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
        controller ?: createDispatchController().also { controller = it }
    }

    fun getSpanProcessor(): ComposeEventProcessor? {
        return processor ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            processor ?: createSpanProcessor().also { processor = it }
        }
    }

    fun getConfigurations(): ComposeSpansConfigurations? {
        return configurations ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            configurations ?: createConfigurations().also {
                configurations = it
            }
        }
    }

    fun createSessionsMapper(): SessionFeatureMapper {
        // Builds a new mapper chain on each call; nothing here is cached.
        return ComposeSpansSessionMapper(createPayloadMapper())
    }

    fun createSessionsEndpoint(): SessionMetaDataProvider? =
        getSpanHandler()?.let { ComposeSpansSessionMetaDataProvider(it) }

    fun createConfigurationProvider(): FeatureConfigurationHandler? =
        getConfigurations()?.let { ComposeSpansConfigurationHandler(it) }

    /**
     * Each call wraps the shared ordered pool executor in a new ComposeSpansStreamer given the
     * name "ComposeEventDispatcher".
     */
    fun getExecutor(): Executor =
        ComposeSpansStreamer("ComposeEventDispatcher", PoolProvider.getInstance().orderedExecutor)

    fun getSpanHandler(): ComposeSpansHandler? {
        return handlerRef?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            handlerRef?.get() ?: createSpanHandler()?.also {
                handlerRef = WeakReference(it)
            }
        }
    }

    fun getListenerFactory(): Factory<ComposeEventListener>? {
        val processor = getSpanProcessor() ?: return null
        // Every listener this factory creates is the same cached processor instance, so attaching
        // again after a detach reuses its open spans.
        return Factory<ComposeEventListener> { processor }
    }

    fun createPayloadMapper() = ComposeSpanListMapper(ComposeSpanJsonMapper())

    /**
     * Returns null when no database manager is available, which in turn stops the span handler
     * from being built.
     */
    fun createDatabaseSpanHandler(): ComposeSpansCacheHandler? {
        return ServiceLocator.getDatabaseManager()?.let {
            ComposeSpansCacheHandlerImpl(
                it,
                createEventMapper(),
                createParser(),
                ServiceLocator.getApmLogger(),
            )
        }
    }

    // region internal factories
    private fun createConfigurations(): ComposeSpansConfigurationsImpl? {
        // Without the features provider or the compose spans configuration provider, no
        // configurations exist, and every component that needs them stays null.
        val featuresProvider = ServiceLocator.getFeaturesConfigurationProvider() ?: return null
        val spanConfigProvider = ServiceLocator.getComposeSpansConfigurationProvider() ?: return null
        return ComposeSpansConfigurationsImpl(
            ServiceLocator.getApmConfigurationProvider(),
            ServiceLocator.getLimitConstraintApplier(),
            featuresProvider,
            spanConfigProvider,
        ).also { configurations = it }
    }

    private fun createSpanHandler(): ComposeSpansHandlerImpl? {
        val provider = ServiceLocator.getSessionCacheHandler() ?: return null
        val db = createDatabaseSpanHandler() ?: return null
        // Configurations are requested only after the session cache and database handlers exist,
        // so a missing database leaves them uncreated here.
        val config = getConfigurations() ?: return null
        val factory = ServiceLocator.getApmLogger()
        return ComposeSpansHandlerImpl(db, provider, config, factory)
            .also { handlerRef = WeakReference(it) }
    }

    private fun createSpanMapper(): Mapper<ComposeSpanSource, ComposeSpan> {
        return ComposeSpanModelMapper()
    }

    private fun createNameSanitizer(): Mapper<String, String?> {
        return ComposeSpanNameSanitizer(150, ServiceLocator.getApmLogger())
    }

    private fun createDispatchController(): ComposeSpansController? {
        // Building the controller first builds the handler and the configurations, then the
        // processor through getListenerFactory, all under the same lock.
        val handler = getSpanHandler() ?: return null
        val configurations = getConfigurations() ?: return null
        val factory = getListenerFactory() ?: return null
        return ComposeSpansController(
            ServiceLocator.getApmConfigurationProvider(),
            getExecutor(),
            factory,
            configurations,
            handler,
        ).also { controller = it }
    }

    private fun createSpanProcessor(): ComposeEventProcessor? {
        // Configurations are looked up only when a handler exists. A null result is still assigned
        // to processor, leaving it unset for a retry.
        val provider = getSpanHandler()
        val configProvider = if (provider != null) getConfigurations() else null
        return if (provider != null && configProvider != null) {
            SpanEventProcessor(
                provider,
                ServiceLocator.getSessionHandler(),
                createSpanMapper(),
                createNameSanitizer(),
                configProvider,
            )
        } else {
            null
        }.also { processor = it }
    }

    private fun createEventMapper() = ComposeSpanContentValuesMapper()

    private fun createParser() = ComposeSpanParser()
    // endregion
}
