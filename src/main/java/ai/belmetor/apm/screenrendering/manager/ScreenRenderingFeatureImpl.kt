/*
 * Turns the screen-rendering feature on and off. start, onFeatureStateChanged and stop each queue
 * their work on the executor. Turning the feature on obtains a handler from the provided factory
 * and adds it as an activity callback. Turning it off removes that callback and flushes the
 * repository, while stop only stops all captures in the repository. At most one handler is held at
 * a time. fetchRefreshRate is the only entry point that runs on the caller's thread.
 */
package ai.belmetor.apm.screenrendering.manager

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.configuration.cp.RefreshRateCallback
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.screenrendering.handlers.ScreenRenderingHandler
import ai.belmetor.apm.screenrendering.repo.ScreenRenderingRepository
import ai.belmetor.apm.screenrendering.utils.RefreshRateProvider
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityCallbacksDispatcher
import ai.belmetor.apm.util.ApmLogHelper
import ai.belmetor.library.factory.ParameterizedFactory
import android.view.Window
import java.util.concurrent.Executor

internal class ScreenRenderingFeatureImpl(
    private val configurationProvider: ApmSettings,
    private val screenRenderingRepo: ScreenRenderingRepository,
    private val screenRenderingHandlerFactoryProvider: DependencyProvider<*>,
    private val compositeApmUiTraceActivityCallbacks: ActivityCallbacksDispatcher,
    private val executor: Executor,
    private val logger: InternalApmLogger
) : ScreenRefreshRateManager {

    /**
     * Non-null exactly while a handler is added to the dispatcher; registerHandler sets it and
     * unregisterHandler clears it.
     */
    private var screenRenderingHandler: ScreenRenderingHandler? = null

    private fun registerHandler(repo: ScreenRenderingRepository) {
        if (screenRenderingHandler == null) {
            // If the provider returns anything other than this factory type, the cast throws, and
            // startFeature catches and logs it.
            @Suppress("UNCHECKED_CAST")
            val handler = (screenRenderingHandlerFactoryProvider.invoke() as ParameterizedFactory<ScreenRenderingHandler, ScreenRenderingRepository>)
                .create(repo)
            compositeApmUiTraceActivityCallbacks.addCallback(handler)
            // Assigned only after addCallback succeeds, so a failed registration leaves the field
            // null and a later start tries again.
            screenRenderingHandler = handler
        }
    }

    private fun unregisterHandler() {
        screenRenderingHandler?.let {
            compositeApmUiTraceActivityCallbacks.removeCallback(it)
        }
        // Flushing runs even when no handler was registered, so turning the feature off always
        // clears the repository.
        screenRenderingRepo.flushAll()
        screenRenderingHandler = null
    }

    /**
     * This registers without checking configuration. startIfEnabled and startOrStopFeature apply
     * the isScreenRenderingEnabled gate.
     */
    override fun startFeature() {
        try {
            registerHandler(screenRenderingRepo)
        } catch (t: Throwable) {
            ApmLogHelper.log(logger, "Error while starting Screen rendering feature", t)
        }
    }

    private fun stopFeatureSafely() {
        try {
            unregisterHandler()
        } catch (t: Throwable) {
            ApmLogHelper.log(logger, "Error while stopping screen rendering feature", t)
        }
    }

    private fun startIfEnabled() {
        if (configurationProvider.isScreenRenderingEnabled()) {
            startFeature()
        }
    }

    /**
     * Called on every state change, so repeated enabled states are harmless because
     * registerHandler skips an existing handler.
     */
    private fun startOrStopFeature() {
        // Either start or stop if enabled or not
        if (configurationProvider.isScreenRenderingEnabled()) {
            startFeature()
        } else {
            stopFeatureSafely()
        }
    }

    private fun cacheScreenRendering() {
        try {
            // Only captures are stopped here; the handler stays registered and new activity events
            // can start captures again.
            screenRenderingRepo.stopAll()
        } catch (t: Throwable) {
            ApmLogHelper.log(logger, "An error occurred while caching screen rendering", t)
        }
    }

    override fun start() {
        executor.execute {
            startIfEnabled()
        }
    }

    override fun onFeatureStateChanged() {
        executor.execute {
            startOrStopFeature()
        }
    }

    override fun stop() {
        executor.execute {
            cacheScreenRendering()
        }
    }

    override fun fetchRefreshRate(window: Window, callback: RefreshRateCallback) {
        // Computed and delivered synchronously on the calling thread, not through the executor.
        callback.invoke(RefreshRateProvider.getRefreshRate(window))
    }
}
