/*
 * Builds a ScreenLoadingRepoImpl wired with a new UiLoadingMetricHandlerFactory, the cache handler
 * from ApmServiceLocator and a stages validator. create delegates to createRepo, so every call
 * returns a new repository instance.
 */
package ai.belmetor.apm.screenloading.repo

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.screenloading.UiLoadingMetricHandlerFactory
import ai.belmetor.apm.screenloading.di.ScreenLoadingServiceLocator
import ai.belmetor.library.factory.Factory

internal class NativeScreenLoadingRepoFactory : Factory<ScreenLoadingRepository> {
    fun createRepo(): ScreenLoadingRepository {
        val handlerFactory = UiLoadingMetricHandlerFactory()
        val cacheHandler = ApmServiceLocator.getUiTraceCacheHandler()
        val stagesValidator = ScreenLoadingServiceLocator.createScreenLoadingMetricsValidator()
        return ScreenLoadingRepoImpl(handlerFactory, cacheHandler, stagesValidator)
    }

    override fun create(): ScreenLoadingRepository = createRepo()
}
