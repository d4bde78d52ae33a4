/*
 * Keeps the UI traces in progress, keyed by runtime trace id, and moves each one through its life:
 * the factory creates it, it gets init data and is marked pending, and then it is ended or
 * bulk-updated with screen params and removed. Changes to trace data go through the wrapper
 * handler. Cache-side work (pending, session meta, clearing) goes through the optional trace
 * handler, so those steps are skipped whenever its provider yields null. Failures while ending,
 * bulk-updating or changing session are caught and logged, not thrown.
 */
package ai.belmetor.apm.uitrace.repo

import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.uitrace.UiTraceComponents
import ai.belmetor.apm.uitrace.handler.UiTraceHandler
import ai.belmetor.apm.uitrace.handler.UiTraceWrapperHandler
import ai.belmetor.apm.uitrace.model.UiTraceScreenLoadingModel
import ai.belmetor.apm.uitrace.model.UiTraceScreenModel
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.util.collections.LimitedLinkedHashmap

private const val MAX_CACHED_UI_TRACES_COUNT = 5

internal class UiTracesRepositoryImpl(
    private val handlerProvider: DependencyProvider<UiTraceHandler?>,
    private val uiTraceWrapperFactoryProvider: DependencyProvider<ParameterizedFactory<UiTraceComponents?, Long>?>,
    private val logger: InternalApmLogger,
    private val uiTraceWrapperHandler: UiTraceWrapperHandler
) : UiTracesRepository {

    /**
     * Holds the live traces, built with a limit of MAX_CACHED_UI_TRACES_COUNT entries.
     */
    private val traceModels: LimitedLinkedHashmap<String, UiTraceComponents> by lazy {
        LimitedLinkedHashmap(MAX_CACHED_UI_TRACES_COUNT)
    }

    override fun createUiTrace(
        runtimeTraceId: String,
        startTimestamp: Long
    ): UiTraceComponents? {
        // A blank id yields no factory, so nothing is created or stored; the factory may also
        // return null, with the same result.
        val uiTraceWrapperFactory =
            uiTraceWrapperFactoryProvider
                .takeIf { runtimeTraceId.isNotBlank() }
                ?.invoke()

        val createdTrace = uiTraceWrapperFactory?.create(startTimestamp)
        return if (uiTraceWrapperFactory == null || createdTrace == null) {
            null
        } else {
            traceModels[runtimeTraceId] = createdTrace
            createdTrace
        }
    }

    override fun initUiTrace(
        runtimeTraceId: String,
        initModel: UiTraceScreenLoadingModel
    ) {
        val uiTraceModel = getOrCreateUiTrace(
            runtimeTraceId,
            initModel.startTimestamp
        ) ?: return

        uiTraceWrapperHandler.applyInitModel(uiTraceModel, initModel)

        // Skipped if the provider yields no handler; the init data is still applied to the trace.
        handlerProvider()?.markPending(uiTraceModel.cacheModel)
    }

    override fun getOrCreateUiTrace(
        runtimeTraceId: String,
        startTimestamp: Long
    ): UiTraceComponents? {
        // Reuses a cached trace for the id, so a repeated init does not replace it.
        return traceModels[runtimeTraceId] ?: createUiTrace(
            runtimeTraceId,
            startTimestamp
        )
    }

    override fun onSessionChanged(sessionId: String) {
        try {
            // Caught so that a failing handler never breaks the caller's session change.
            handlerProvider()?.onSessionEnded(sessionId)
        } catch (e: Throwable) {
            logThrowable(e)
        }
    }

    override fun endUiTrace(runtimeTraceId: String, params: UiTraceScreenModel): ScreenLoadingCacheModel? {

        //remove from the map whether it's found or not
        val uiTraceModel = traceModels.remove(runtimeTraceId).also { uiTraceModel ->
            if (uiTraceModel == null) {
                logger.warn("uiTraceModel is null, can't update")
            }
        }

        // The trace counts as ended only when the handler's session meta update returns true; with
        // no handler, applyParams gives null and this returns null.
        return if (uiTraceModel != null) {
            try {
                val isUiTraceEnded = applyParams(uiTraceModel, params)

                //return the model only if the trace was ended
                if (isUiTraceEnded == true) uiTraceModel.cacheModel else null
            } catch (e: Throwable) {
                logThrowable(e)
                null
            }
        } else {
            null
        }
    }

    override fun updateAllTraces(params: UiTraceScreenModel) {

        // If any update throws, clear() is never reached and all traces stay cached.
        traceModels.run {
            try {
                //update all traces
                values.forEach { uiTraceModel ->
                    applyParams(uiTraceModel, params)
                }

                //clear trace cache
                clear()
            } catch (e: Throwable) {
                logThrowable(e)
            }
        }
    }

    override fun clearTraces() {
        // Each cached wrapper goes to the handler before the map is emptied; unlike the other
        // paths, failures here are not caught.
        traceModels.values.forEach { uiTraceWrapperHandler.onWrapperUpdated(it) }

        traceModels.clear()

        handlerProvider()?.clearAll()
    }

    private fun logThrowable(e: Throwable) {
        // A null message becomes an empty string for the logger, while diagnostics gets the raw
        // message.
        logger.error(e.message ?: "", e)
        IBGDiagnostics.reportNonFatal(e, e.message)
    }

    private fun applyParams(model: UiTraceComponents, params: UiTraceScreenModel): Boolean? {
        uiTraceWrapperHandler.onParamsUpdated(model, params)

        return handlerProvider()
            ?.updateSessionMeta(model.cacheModel)
    }
}
