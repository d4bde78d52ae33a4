/*
 * Switches auto UI traces on and off from ApmSettings. Construction registers the lifecycle
 * adapter once and queues the first state check. State changes, screen reports and rendering data
 * then all run on the executor, the only place the two handler fields are read or written.
 */
package ai.belmetor.apm.uitrace.manager

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.screenrendering.models.cp.BelmetorScreenRenderingData
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityCallbacksDispatcher
import ai.belmetor.apm.uitrace.handler.CpUiTraceHandler
import ai.belmetor.apm.uitrace.handler.NativeUiTraceHandler
import ai.belmetor.apm.uitrace.repo.UiTracesRepository
import ai.belmetor.apm.util.device.DeviceStateProvider
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import android.app.Application
import android.content.Context
import java.util.concurrent.Executor

/**
 * Registers the activity events once on the Application, then, while auto UI traces are on,
 * keeps the native handler (platform 2) or the cross-platform one registered with the
 * dispatcher and as a session observer. Turning them off drops the running traces and the
 * cached ones. All work runs on [executor].
 */
internal class UiTraceManagerImpl(
    private val callbacks: ActivityCallbacksDispatcher,
    private val nativeHandlerProvider: DependencyProvider<NativeUiTraceHandler>,
    private val cpHandlerProvider: DependencyProvider<CpUiTraceHandler?>,
    private val lifecycleCallbacksProvider: DependencyProvider<Application.ActivityLifecycleCallbacks>,
    private val configProvider: ApmSettings,
    private val executor: Executor,
    private val traceRepo: UiTracesRepository,
    private val internalTrackingDelegate: BelmetorInternalTrackingDelegate,
    private val deviceStateProvider: DeviceStateProvider?,
    private val settingsManager: SettingsManager,
    private val logger: InternalApmLogger,
    private val apmDependencyProvider: DependencyProvider<*>,
) : UiTraceManager {
    private var nativeHandler: NativeUiTraceHandler? = null
    private var cpHandler: CpUiTraceHandler? = null

    /**
     * Registration needs the provider to yield a Context whose applicationContext is an
     * Application. Otherwise it is skipped without a log, and only the state check runs.
     */
    init {
        (apmDependencyProvider() as? Context)?.applicationContext.let { it as? Application }
            ?.registerActivityLifecycleCallbacks(lifecycleCallbacksProvider())
        // The check is queued, not run inline, so no handler is attached yet when the constructor
        // returns.
        onFeatureStateChanged()
    }

    override fun onFeatureStateChanged() = executor.execute {
        runCatching { if (configProvider.isAutoUiTracesEnabled) start() else stop() }
            .onFailure { logger.logError("Error while changing the state of UI traces", it) }
    }

    private fun start() {
        // This guard makes start idempotent: with a handler already set, a repeated enable does
        // not add it to the dispatcher twice.
        if (nativeHandler != null || cpHandler != null) return
        // The platform is read each time start runs. The value 2 picks the native handler; any
        // other value picks the cross-platform one.
        if (settingsManager.getEarlyCurrentPlatform(apmDependencyProvider() as Context) == 2) {
            nativeHandler = nativeHandlerProvider().also { callbacks.addCallback(it); it.registerSessionObserver() }
        } else {
            // If the provider yields null, cpHandler stays null, and a later enable tries again.
            cpHandler = cpHandlerProvider()?.also { callbacks.addCallback(it); it.registerSessionObserver() }
        }
    }

    private fun stop() {
        // With neither handler set, stop returns before clearTraces, so cached traces are left as
        // they are.
        if (nativeHandler == null && cpHandler == null) return
        nativeHandler?.let { callbacks.removeCallback(it); it.unregisterSessionObserver() }
        cpHandler?.let { callbacks.removeCallback(it); it.unregisterSessionObserver() }
        nativeHandler = null
        cpHandler = null
        // clearTraces ends each running trace, empties the map and then asks the handler to clear
        // its stored traces.
        traceRepo.clearTraces()
    }

    override fun reportUiTrace(traceName: String, startTimeMicro: Long, traceId: Long) = executor.execute {
        // The report is dropped without a log while the native handler is active or traces are
        // off, since cpHandler is null then.
        cpHandler?.handleScreenChanged(traceName, startTimeMicro, traceId)
    }

    override fun addRenderingData(data: BelmetorScreenRenderingData, endTimeMicro: Long) = executor.execute {
        cpHandler?.stopCurrentScreenTrace(endTimeMicro, data)
    }
}
