/*
 * Builds the screen-rendering repository once, on first request, and hands the same instance to
 * every later caller. Because of this, a no-op result chosen at that moment stays in effect for
 * all later calls.
 */
package ai.belmetor.apm.screenrendering.repo

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.screenrendering.di.ScreenRenderingDi
import android.os.Build

internal object ScreenRenderingRepositoryProvider {

    /**
     * Passing a lock object makes the lazy initializer synchronize on it, so concurrent first
     * calls still create only one repository.
     */
    private val repositoryLazy: Lazy<ScreenRenderingRepository> = lazy(ApmServiceLocator.getSelfClass()) {
        create()
    }

    @JvmStatic
    fun getRepository(): ScreenRenderingRepository = repositoryLazy.value

    /**
     * Returns the real repository on API 24+ when all its dependencies are available.
     * Otherwise it returns a no-op implementation.
     */
    private fun create(): ScreenRenderingRepository {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val cache = ScreenRenderingDi.getCache()
                val sessionMetaDataCacheHandler = ApmServiceLocator.getCachedSessionHandler()
                val saveStrategy = ScreenRenderingDi.getSessionCache()
                // If any one of the three dependencies is null, the no-op repository is returned
                // instead of a partly built implementation.
                if (cache == null || sessionMetaDataCacheHandler == null || saveStrategy == null ) {
                    return NoOpScreenRenderingRepository()
                }

                ScreenRenderingRepositoryImpl(ScreenRenderingDi.createScreenRenderingAggregator(),sessionMetaDataCacheHandler, cache, saveStrategy)

            } else {
                NoOpScreenRenderingRepository()
            }

    }
}
