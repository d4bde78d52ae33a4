/*
 * Builds and caches the Compose span components: one configuration, one span handler and one
 * manager, held in volatile fields and created lazily under the shared service-locator lock. The
 * manager's listener factory wraps a fresh repository, and both the repository and the manager use
 * the cached span handler, so events and manager flushes reach the same handler. A missing
 * dependency from ApmServiceLocator makes a builder return null without caching anything, so a
 * later call tries again. The remaining functions build session-upload helpers that read spans
 * back from that same handler.
 */
package ai.belmetor.apm.compose.compose_spans

import ai.belmetor.apm.common.concurrent.ConcurrentNamedExecutor
import ai.belmetor.apm.compose.ComposeEventListener
import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpanConfig
import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpansApmConfigurationAdapter
import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpansConfigurationsImpl
import ai.belmetor.apm.compose.compose_spans.handler.ComposeSpanHandler
import ai.belmetor.apm.compose.compose_spans.handler.ComposeSpansCacheHandler
import ai.belmetor.apm.compose.compose_spans.handler.ComposeSpansRealtimeHandler
import ai.belmetor.apm.compose.compose_spans.handler.DatabaseComposeSpansHandler
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanCursorParser
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanEntity
import ai.belmetor.apm.compose.compose_spans.model.transform.ComposeSessionSpanMapper
import ai.belmetor.apm.compose.compose_spans.model.transform.ComposeSpanCacheMapper
import ai.belmetor.apm.compose.compose_spans.model.transform.ComposeSpanEntityMapper
import ai.belmetor.apm.compose.compose_spans.model.transform.ComposeSpanLimitingMapper
import ai.belmetor.apm.configuration.ConfigurationListener
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.networking.mapping.sessions.SessionCacheUpdater
import ai.belmetor.apm.networking.mapping.sessions.SessionJsonMapper
import ai.belmetor.library.factory.Factory
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.util.threading.PoolProvider
import org.json.JSONArray
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

internal object ComposeSpansServiceLocator {

    /**
     * Read without locking on the fast path, and written only by createConfigurations, which runs
     * under the lock.
     */
    @Volatile
    private var cachedConfigurations: ComposeSpanConfig? = null

    /**
     * Held weakly, so once the handler is no longer referenced elsewhere and is collected,
     * getSpanHandler builds and caches a new one.
     */
    @Volatile
    private var cachedHandler: WeakReference<ComposeSpanHandler>? = null

    @Volatile
    private var cachedManager: ComposeSpanTracker? = null

    /**
     * Returns null and caches nothing if either configuration store is unavailable.
     */
    private fun createConfigurations(): ComposeSpanConfig? {
        val acConfig = ApmServiceLocator.createConfigurationStore() ?: return null
        val scConfig = ApmServiceLocator.createConfigurationStoreImpl() ?: return null
        val apmConfigurationProvider = ApmServiceLocator.getApmConfigurationProvider()
        val limitApplier = ApmServiceLocator.getLimitConstraintApplier()
        return ComposeSpansConfigurationsImpl(
            apmConfigurationProvider,
            limitApplier,
            acConfig,
            scConfig,
        ).also {
            cachedConfigurations = it
        }
    }

    private fun createSpanTransformer() = ComposeSpanEntityMapper()

    private fun createParser() = ComposeSpanCursorParser()

    /**
     * The realtime handler wraps the database handler, and it caches itself only after all three
     * dependencies are found.
     */
    private fun createSpanHandler(): ComposeSpansRealtimeHandler? {
        val sessionHandler = ApmServiceLocator.getCachedSessionHandler() ?: return null
        val databaseSpansHandler = createDatabaseSpanHandler() ?: return null
        val configurations = getConfigurations() ?: return null
        val logger = ApmServiceLocator.getApmLogger()

        return ComposeSpansRealtimeHandler(
            databaseSpansHandler,
            sessionHandler,
            configurations,
            logger,
        ).also {
            cachedHandler = WeakReference(it)
        }
    }

    private fun createCacheMapper() = ComposeSpanCacheMapper()

    private fun createLimitedMapper(): Mapper<String, String?> {
        val logger = ApmServiceLocator.getApmLogger()
        return ComposeSpanLimitingMapper(150, logger)
    }

    /**
     * The manager gets its own listener factory, and with it its own repository and span cache.
     */
    private fun createManager(): ComposeSpanTracker? {
        // These lookups re-enter the service-locator lock that getManager already holds, which
        // does not block because JVM monitors are reentrant.
        val listenerFactory = createListenerFactory() ?: return null
        val configurations = getConfigurations() ?: return null
        val spanHandler = getSpanHandler() ?: return null
        val apmConfigurations = ApmServiceLocator.getApmConfigurationProvider()
        return ComposeSpansManagerImpl(
            apmConfigurations,
            createExecutor(),
            listenerFactory,
            configurations,
            spanHandler,
        ).also {
            cachedManager = it
        }
    }

    /**
     * Double-checked: the volatile read skips the lock once a value is cached, and the second
     * check inside the lock stops two threads from both creating configurations.
     */
    fun getConfigurations(): ComposeSpanConfig? =
        cachedConfigurations ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
            cachedConfigurations ?: createConfigurations()
        }

    /**
     * Not cached, so every call returns a new named wrapper around the pool's orderedExecutor.
     */
    fun createExecutor(): Executor {
        val executor = PoolProvider.getInstance().orderedExecutor
        return ConcurrentNamedExecutor(
            "ComposeEventDispatcher",
            executor,
        )
    }

    /**
     * Also not cached, and returns null if the database manager is unavailable.
     */
    fun createDatabaseSpanHandler(): ComposeSpansCacheHandler? {
        val db = ApmServiceLocator.getDatabaseManager() ?: return null
        val mapper = createSpanTransformer()
        val parser = createParser()
        val logger = ApmServiceLocator.getApmLogger()
        return DatabaseComposeSpansHandler(
            db,
            mapper,
            parser,
            logger,
        )
    }

    /**
     * A cleared weak reference counts as missing, so the handler is rebuilt under the lock.
     */
    fun getSpanHandler(): ComposeSpanHandler? =
        cachedHandler?.get() ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
            cachedHandler?.get() ?: createSpanHandler()
        }

    /**
     * Every call builds a new repository with its own span cache, while sharing the cached handler
     * and configurations.
     */
    fun createRepository(): ComposeSpansRepository? {
        val composeSpansHandler = getSpanHandler() ?: return null
        val configurations = getConfigurations() ?: return null
        val sessionHandler = ApmServiceLocator.getSessionHandler() ?: return null
        return ComposeSpansRepositoryImpl(
            composeSpansHandler,
            sessionHandler,
            createCacheMapper(),
            createLimitedMapper(),
            configurations,
        )
    }

    /**
     * The elvis return inside the argument makes the whole function return null when no repository
     * can be built.
     */
    fun createListenerFactory(): Factory<ComposeEventListener>? {
        return ComposeEventListenerFactory(
            repository = createRepository() ?: return null,
        )
    }

    fun getManager() =
        cachedManager ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
            cachedManager ?: createManager()
        }

    /**
     * A [Factory] that creates [ComposeEventListener]s which forward events to one shared
     * [ComposeSpansRepository] instance.
     */
    private class ComposeEventListenerFactory(
        private val repository: ComposeSpansRepository,
    ) : Factory<ComposeEventListener> {
        /**
         * The manager calls this again after each detach, so re-attaching reuses the same
         * repository and its open spans.
         */
        override fun create(): ComposeEventListener {
            return ComposeEventRepositoryListener(
                repository,
            )
        }
    }

    fun createSessionSpanMapper(): Mapper<List<ComposeSpanEntity>?, JSONArray?> =
        ComposeSessionSpanMapper(
            composeSessionEntryMapper = ComposeSpanSessionEntryMapper(),
        )

    fun createSessionJsonMapper(): SessionJsonMapper =
        ComposeSpansSessionJsonMapper(
            mapper = createSessionSpanMapper(),
        )

    /**
     * Null when configurations cannot be created.
     */
    fun createConfigurationProvider(): ConfigurationListener? =
        getConfigurations()?.let {
            ComposeSpansApmConfigurationAdapter(
                configurations = it,
            )
        }

    /**
     * Reads spans from the same cached handler that repositories save into.
     */
    fun createSessionCacheUpdater(): SessionCacheUpdater? =
        getSpanHandler()?.let {
            ComposeSpansSessionCacheUpdater(
                composeSpansHandler = it,
            )
        }
}
