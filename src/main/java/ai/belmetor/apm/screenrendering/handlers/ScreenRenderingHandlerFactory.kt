/*
 * Builds screen-rendering handlers: each call returns a new ScreenRenderingActivityHandler bound
 * to the given repository, sharing this factory's executor and settings.
 */
package ai.belmetor.apm.screenrendering.handlers

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.screenrendering.repo.ScreenRenderingRepository
import ai.belmetor.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

internal class ScreenRenderingHandlerFactory(
    private val executor: Executor,
    private val apmConfigurationProvider: ApmSettings,
) : ParameterizedFactory<ScreenRenderingHandler, ScreenRenderingRepository> {
    fun createHandler(
        type: ScreenRenderingRepository,
    ): ScreenRenderingHandler {
        return ScreenRenderingActivityHandler(
            apmConfigurationProvider,
            type,
            executor,
        )
    }

    /**
     * Generic factory entry point, so callers that only know ParameterizedFactory get the same
     * handler.
     */
    override fun create(input: ScreenRenderingRepository): ScreenRenderingHandler {
        return createHandler(input)
    }
}
