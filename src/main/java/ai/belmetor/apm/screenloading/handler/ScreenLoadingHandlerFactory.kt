/*
 * Builds a NativeScreenLoadingHandler for each ScreenLoadingRepository passed to create. Each
 * handler gets the executor, mainThreadHandlerProvider, settings and logger that were given to the
 * factory, so only the repository differs between the handlers it makes.
 */
package ai.belmetor.apm.screenloading.handler

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.screenloading.repo.ScreenLoadingRepository
import ai.belmetor.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

internal class ScreenLoadingHandlerFactory(
    private val executor: Executor,
    private val mainThreadHandlerProvider: DependencyProvider<*>,
    private val configurationProvider: ApmSettings,
    private val logger: InternalApmLogger
) : ParameterizedFactory<NativeScreenLoadingHandler, ScreenLoadingRepository> {

    override fun create(type: ScreenLoadingRepository) = NativeScreenLoadingHandler(
        executor,
        mainThreadHandlerProvider,
        configurationProvider,
        type,
        logger
    )
}
