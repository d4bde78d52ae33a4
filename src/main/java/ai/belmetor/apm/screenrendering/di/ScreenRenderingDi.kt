/*
 * Builds and holds the screen-rendering components, taking their collaborators from
 * ApmServiceLocator and UiTraceDependencies. The manager, the SQLite cache and the session cache
 * are created once under the service locator's lock. The aggregator, collector, frame calculator
 * and handler factory are new instances on each call. The session cache is layered on the SQLite
 * cache, and either one can be null when its underlying dependency is unavailable.
 */
package ai.belmetor.apm.screenrendering.di

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.screenrendering.cache.ScreenRenderingCache
import ai.belmetor.apm.screenrendering.cache.ScreenRenderingCacheImpl
import ai.belmetor.apm.screenrendering.cache.ScreenRenderingCacheListener
import ai.belmetor.apm.screenrendering.cache.SqliteScreenRenderingCache
import ai.belmetor.apm.screenrendering.calculator.FrameMetricsCalculator
import ai.belmetor.apm.screenrendering.collectors.FrameMetricsCollector
import ai.belmetor.apm.screenrendering.handlers.ScreenRenderingAggregator
import ai.belmetor.apm.screenrendering.handlers.ScreenRenderingHandlerFactory
import ai.belmetor.apm.screenrendering.manager.ScreenRefreshRateManager
import ai.belmetor.apm.screenrendering.manager.ScreenRenderingFeatureImpl
import ai.belmetor.apm.screenrendering.repo.ScreenRenderingRepository
import ai.belmetor.apm.screenrendering.repo.ScreenRenderingRepositoryProvider
import ai.belmetor.apm.uitrace.di.UiTraceDependencies
import ai.belmetor.library.BuildFieldsProvider
import android.os.Build

internal object ScreenRenderingDi {
    /**
     * Set once by getScreenRenderingManager; it stays null below API 24.
     */
    private var manager: ScreenRefreshRateManager? = null
    /**
     * Kotlin's lazy also stores a null result, so if no database manager exists on first access,
     * the cache stays null for the life of the process.
     */
    private val cacheLazy = lazy(ApmServiceLocator.getServiceLocatorLock()) {
        ApmServiceLocator.getDatabaseManager()?.let { dbManager ->
            SqliteScreenRenderingCache(
                dbManager,
                ApmServiceLocator.getApmLogger()
            )
        }
    }

    /**
     * Needs both a session handler and the SQLite cache. getCache is called while this thread
     * already holds the same lock, which is reentrant.
     */
    private val sessionCacheLazy = lazy(ApmServiceLocator.getServiceLocatorLock()) {
        ApmServiceLocator.getCachedSessionHandler()?.let { sessionHandler ->
            getCache()?.let {
                ScreenRenderingCacheImpl(
                    it,
                    ApmServiceLocator.getApmConfigurationProvider(),
                    sessionHandler
                )
            }
        }
    }

    /**
     * Window frame-metrics listeners exist only from API 24 (N) onward.
     */
    private fun isBelowApi24(): Boolean = BuildFieldsProvider.provideBuildVersion() < Build.VERSION_CODES.N

    @JvmStatic
    fun getScreenRenderingManager(): ScreenRefreshRateManager? =
        manager ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
            manager
                ?: (if (isBelowApi24()) null else createManager())?.also { manager = it }
        }

    private fun createManager(): ScreenRefreshRateManager = ScreenRenderingFeatureImpl(
        ApmServiceLocator.getApmConfigurationProvider(),
        ScreenRenderingRepositoryProvider.getRepository(),
        ScreenRenderingFactoryProvider(),
        UiTraceDependencies.getActivityCallbacksDispatcher(),
        UiTraceDependencies.getUiTracesExecutor(),
        ApmServiceLocator.getApmLogger()
    )

    @JvmStatic
    fun createScreenRenderingAggregator(): ScreenRenderingAggregator = ScreenRenderingAggregator(
        createCollector(),
        ApmServiceLocator.getApmLogger()
    )

    private fun createFrameCalculator(): FrameMetricsCalculator = FrameMetricsCalculator(
        ApmServiceLocator.getApmConfigurationProvider()
    )

    @JvmStatic
    fun getCache(): ScreenRenderingCache? = cacheLazy.value

    @JvmStatic
    fun getSessionCache(): ScreenRenderingCacheListener? = sessionCacheLazy.value

    fun createHandlerFactory(): ScreenRenderingHandlerFactory = ScreenRenderingHandlerFactory(
        UiTraceDependencies.getUiTracesExecutor(),
        ApmServiceLocator.getApmConfigurationProvider()
    )

    /**
     * The capture repository and the save strategy a custom UI trace records its frames with.
     */
    @JvmStatic
    fun getScreenRenderingRepository(): ScreenRenderingRepository = ScreenRenderingRepositoryProvider.getRepository()

    @JvmStatic
    fun getScreenRenderingSaveStrategy(): ScreenRenderingCacheListener? = getSessionCache()

    fun createCollector(): FrameMetricsCollector = FrameMetricsCollector(
        apmLogger = ApmServiceLocator.getApmLogger(),
        frameCalculator = createFrameCalculator()
    )
}
