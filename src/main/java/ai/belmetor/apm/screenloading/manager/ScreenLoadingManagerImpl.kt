/*
 * Starts, stops and forwards screen loading reporting, choosing one of two paths by platform. On
 * the native platform it creates a ScreenLoadingRepository and a NativeScreenLoadingHandler built
 * around it; otherwise it takes a ScreenLoadingHandler from its provider. Whichever handler is
 * active is registered with the ActivityCallbacksDispatcher and removed again on stop. Feature
 * toggling, caching and the two validator-gated report calls are queued on the executor, while the
 * timing report calls and onUiTraceEnded run on the caller's thread. The three nullable fields are
 * the shared state, and each report method does nothing while its handler is null.
 */
package ai.belmetor.apm.screenloading.manager

import ai.belmetor.apm.cache.handler.uitrace.UiTraceCacheHandler
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.apm.sanitization.SanitizationValidator
import ai.belmetor.apm.screenloading.handler.NativeScreenLoadingHandler
import ai.belmetor.apm.screenloading.handler.ScreenLoadingHandler
import ai.belmetor.apm.screenloading.repo.ScreenLoadingRepository
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityCallbacksDispatcher
import ai.belmetor.apm.util.ApmLogHelper
import ai.belmetor.library.factory.Factory
import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.settings.SettingsManager
import android.content.Context
import java.util.concurrent.Executor

internal class ScreenLoadingManagerImpl(
    private val configurationProvider: ApmSettings,
    private val executor: Executor,
    private val settingsManager: SettingsManager,
    private val nativeScreenLoadingHandlerFactoryProvider: DependencyProvider<*>,
    private val cpScreenLoadingHandlerProvider: DependencyProvider<*>,
    private val compositeApmUiTraceActivityCallbacks: ActivityCallbacksDispatcher,
    private val nativeScreenLoadingRepoFactory: Factory<ScreenLoadingRepository>,
    private val cacheHandler: UiTraceCacheHandler,
    private val logger: InternalApmLogger,
    private val contextProvider: DependencyProvider<*>,
    private val endScreenLoadingValidatorProvider: DependencyProvider<*>,
) : ScreenLoadingManager {
    /**
     * Set only on the native path and cleared by stopFeature. The handler is created with the repo
     * in the next field, so both refer to the same tracked screens.
     */
    private var nativeScreenLoadingHandler: NativeScreenLoadingHandler? = null
    private var nativeScreenLoadingRepo: ScreenLoadingRepository? = null
    /**
     * Set only on the non-native path. It is read by reportScreenLoadingDuration, both timing
     * report methods, onUiTraceEnded and cacheTraces.
     */
    private var cpScreenLoadingHandler: ScreenLoadingHandler? = null

    /**
     * Evaluated on every access, so each startFeature call reads the platform again. Platform 2 is
     * native Android.
     */
    private val isNativePlatform: Boolean
        get() = settingsManager.getEarlyCurrentPlatform(contextProvider() as Context) == 2

    /**
     * Re-read on each access: the validator is fetched from its provider and run on Unit. Both
     * executor-queued report methods therefore check it when the task runs, not when it was
     * queued.
     */
    private val isValidScreenLoading: Boolean
        get() = (endScreenLoadingValidatorProvider() as SanitizationValidator<Unit>).validate(Unit)

    override fun startFeatureIfEnabled() {
        executor.execute {
            // The enabled flag is checked inside the task, so the value used is the one current
            // when the executor runs it, not when this method was called.
            if (configurationProvider.isScreenLoadingEnabled) {
                startFeature()
            }
        }
    }

    /**
     * When enabled this follows the same path as startFeatureIfEnabled. When disabled it
     * unregisters the handlers and clears stored screen loadings. Repeated starts add nothing new
     * because each init step skips handlers that already exist.
     */
    override fun onFeatureStateChanged() {
        executor.execute {
            if (configurationProvider.isScreenLoadingEnabled) {
                startFeature()
            } else {
                stopFeature()
            }
        }
    }

    override fun cacheTraces() {
        executor.execute {
            // One runCatching covers both steps, so if finishAllScreens throws, cacheCurrentTrace
            // is skipped for this call and the error is only logged.
            runCatching {
                nativeScreenLoadingRepo?.finishAllScreens()
                cpScreenLoadingHandler?.cacheCurrentTrace()
            }.onFailure {
                ApmLogHelper.log(
                    logger,
                    "An error occurred while caching screenLoading traces",
                    throwable = it,
                )
            }
        }
    }

    override fun reportScreenLoadingMetric(
        screenClass: Class<Any>?,
        capture: EventTimeMetricCapture?,
    ) {
        executor.execute {
            // Copied to a local because a mutable property cannot be smart-cast. The null check
            // and the call then use the same handler, even if stopFeature clears the field in
            // between.
            val handler = nativeScreenLoadingHandler
            if (isValidScreenLoading && screenClass != null && capture != null && handler != null) {
                handler.reportMetricCapture(screenClass, capture)
            }
        }
    }

    override fun reportScreenLoadingDuration(
        timeStampMicro: Long?,
        uiTraceId: Long?,
    ) {
        executor.execute {
            // Same local-copy pattern as reportScreenLoadingMetric, but this uses the non-native
            // handler.
            val handler = cpScreenLoadingHandler
            if (isValidScreenLoading && timeStampMicro != null && uiTraceId != null && handler != null) {
                handler.endScreenLoading(timeStampMicro, uiTraceId)
            }
        }
    }

    /**
     * Unlike reportScreenLoadingDuration, this runs on the caller's thread and has no validator check. A
     * null stages map is passed on unchanged.
     */
    override fun reportScreenLoadingTiming(
        startTimeMicro: Long?,
        durationMicro: Long?,
        uiTraceId: Long?,
        stages: Map<String, Long>?,
    ) {
        val handler = cpScreenLoadingHandler
        if (startTimeMicro != null && durationMicro != null && uiTraceId != null && handler != null) {
            handler.reportScreenLoading(startTimeMicro, durationMicro, uiTraceId, stages)
        }
    }

    override fun reportNamedScreenLoadingTiming(
        screenName: String,
        startTimeMicro: Long?,
        durationMicro: Long?,
        stages: Map<String, Long>?,
    ) {
        val handler = cpScreenLoadingHandler
        // Unlike reportScreenLoadingTiming, no ui trace id is required here, since the screen is
        // identified by screenName.
        if (startTimeMicro != null && durationMicro != null && handler != null) {
            handler.reportManualScreenLoading(
                screenName,
                startTimeMicro,
                durationMicro,
                stages,
            )
        }
    }

    override fun onUiTraceEnded() {
        // Does nothing on the native path or before startFeature, because this handler is then
        // null.
        cpScreenLoadingHandler?.cacheCurrentTrace()
    }

    override fun startFeature() {
        // Failures while creating or registering handlers are logged, not thrown. A failed start
        // can leave the fields partly set, and the next start retries only the parts still null.
        runCatching {
            if (isNativePlatform) {
                initNativeRepo()
            } else {
                initCpHandler()
            }
        }.onFailure {
            ApmLogHelper.log(
                logger,
                "Error while starting ScreenLoading feature",
                throwable = it,
            )
        }
    }

    /**
     * Native resources are released first, then the other path's handler, and only then are the
     * cached screen loading rows cleared. An exception in any step skips the steps after it.
     */
    private fun stopFeature() {
        runCatching {
            releaseNativeResources()
            releaseCpResources()
            cacheHandler.clearScreenLoadings()
        }.onFailure {
            ApmLogHelper.log(logger, "Error while stopping screenLoading feature", throwable = it)
        }
    }

    private fun releaseNativeResources() {
        // The handler is unregistered before the repo is emptied, so activity callbacks stop
        // reaching it. removeAllScreens discards tracked screens without caching them, unlike
        // finishAllScreens in cacheTraces.
        nativeScreenLoadingHandler?.let { compositeApmUiTraceActivityCallbacks.removeCallback(it) }
        nativeScreenLoadingRepo?.removeAllScreens()
        nativeScreenLoadingHandler = null
        nativeScreenLoadingRepo = null
    }

    private fun releaseCpResources() {
        cpScreenLoadingHandler?.let { compositeApmUiTraceActivityCallbacks.removeCallback(it) }
        cpScreenLoadingHandler = null
    }

    private fun initNativeRepo() {
        // An existing repo is kept, so a restart without a stop in between reuses its tracked
        // screens.
        if (nativeScreenLoadingRepo == null) {
            nativeScreenLoadingRepo = nativeScreenLoadingRepoFactory.create()
        }
        nativeScreenLoadingRepo?.let(::initNativeHandler)
    }

    private fun initNativeHandler(repo: ScreenLoadingRepository) {
        if (nativeScreenLoadingHandler == null) {
            val handlerFactory = nativeScreenLoadingHandlerFactoryProvider() as ParameterizedFactory<NativeScreenLoadingHandler, ScreenLoadingRepository>
            val handler = handlerFactory.create(repo)
            // The callback is registered before the field is set. If addCallback throws, the field
            // stays null and a later start creates a fresh handler.
            compositeApmUiTraceActivityCallbacks.addCallback(handler)
            nativeScreenLoadingHandler = handler
        }
    }

    private fun initCpHandler() {
        if (cpScreenLoadingHandler == null) {
            // The provider's result is cast unchecked; it is registered once and then cached in
            // the field until releaseCpResources.
            val handler = cpScreenLoadingHandlerProvider() as ScreenLoadingHandler
            compositeApmUiTraceActivityCallbacks.addCallback(handler)
            cpScreenLoadingHandler = handler
        }
    }
}
