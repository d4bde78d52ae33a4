/*
 * Hands the host's lifecycle calls and the core's events on to the feature plugins through
 * PluginManager, after doing the module's own work for each. Attaching stores the application
 * context and subscribes to the APM state bus, so each later APM switch runs applyApmState;
 * detaching disposes that subscription. Starting the features starts the app-state dispatcher,
 * adds the app-flow listener once, starts network interception and the fragment collector,
 * refreshes every feature and queues a sync. Stopping resets the logger's features and the caches
 * and removes the listener, so a later start adds a new one.
 */
package ai.belmetor.apm

import ai.belmetor.apm.appStateDispacher.AppStateListener
import ai.belmetor.apm.appflow.di.AppFlowServiceProvider
import ai.belmetor.apm.compose.compose_spans.ComposeSpansServiceLocator
import ai.belmetor.apm.customspans.di.CustomSpansLocator
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.eventbus.ApmStateEventBus
import ai.belmetor.apm.networkinterception.v2.di.NetworkInterceptionDi
import ai.belmetor.apm.screenloading.di.ScreenLoadingServiceLocator
import ai.belmetor.apm.screenrendering.di.ScreenRenderingDi
import ai.belmetor.apm.uitrace.di.UiTraceDependencies
import ai.belmetor.apm.util.plugin.ApmPlugin
import ai.belmetor.apm.util.plugin.PluginManager
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.core.eventbus.eventpublisher.IBGDisposable
import android.content.Context

/**
 * The module's start: the host attaches, starts and stops it and hands it the core's events. The
 * features are created through the hub; every call goes on to the plugins.
 */
class APMPlugin : ApmPlugin {
    // The dispatcher holds its listeners weakly.
    private var appFlowStateListener: AppStateListener? = null
    /**
     * Set by onAttach and disposed by onDetach; while it is set, every APM state event runs
     * applyApmState.
     */
    private var apmStateSubscription: IBGDisposable? = null

    override fun onAttach(context: Context) {
        ApmServiceLocator.setContext(context.applicationContext)
        // The returned monitor is not kept; the call is made only for what the locator does when
        // asked for it.
        ApmServiceLocator.getAppLifecycleMonitor(context, false)
        apmStateSubscription = ApmStateEventBus.subscribe { applyApmState() }
        // The module's own setup runs first, so the plugins attach with the context already in the
        // locator.
        PluginManager.onAttach(context)
    }

    override fun onDetach(context: Context) {
        apmStateSubscription?.dispose()
        apmStateSubscription = null
        PluginManager.onDetach(context)
    }

    override fun onStart() {
        // With APM off nothing starts here; a later APM state event or FeaturesFetched can still
        // start the features through applyApmState.
        if (ApmServiceLocator.getCoreConfiguration().isApmEnabled) startFeatures()
        PluginManager.onStart()
    }

    override fun onStop() {
        ApmServiceLocator.getBelmetorLogger().resetFeatures()
        ApmServiceLocator.resetCaches()
        // Clearing the field after removal lets the next startFeatures add a listener again
        // instead of skipping it.
        appFlowStateListener?.let { ApmServiceLocator.getAppStateDispatcher().removeListener(it) }
        appFlowStateListener = null
        PluginManager.onStop()
    }

    override fun onForeground() = PluginManager.onForeground()

    override fun onBackground() = PluginManager.onBackground()

    override fun onRelease() = PluginManager.onRelease()

    override fun onCoreEvent(event: IBGSdkCoreEvent) {
        when (event) {
            is IBGSdkCoreEvent.FeaturesFetched -> {
                // The configuration takes the fetched features first, so applyApmState reads the
                // new isApmEnabled value.
                ApmServiceLocator.getConfigurationManager().onFeaturesFetched(event.response)
                applyApmState()
            }

            is IBGSdkCoreEvent.V3Session.V3SessionStarted -> {
                // The handler is told about the new core session before the sync is queued.
                ApmServiceLocator.getSessionStateHandler().onCoreSessionStarted(event.uuid)
                sync()
            }
        }
        // Every event, whether handled above or not, still reaches the plugins.
        PluginManager.onCoreEvent(event)
    }

    /** With APM on the features start; with it off they refresh, so the off ones stop. */
    private fun applyApmState() =
        if (ApmServiceLocator.getCoreConfiguration().isApmEnabled) startFeatures() else refreshFeatures()

    private fun startFeatures() {
        val dispatcher = ApmServiceLocator.getAppStateDispatcher()
        dispatcher.startListening()
        // The null check keeps repeated starts (onStart and each APM-on state event) from adding a
        // second listener.
        if (appFlowStateListener == null) {
            appFlowStateListener = AppFlowServiceProvider.getAppStateListener().also { dispatcher.addListener(it) }
        }
        // Fetched and discarded; no value from it is used.
        ApmServiceLocator.getSessionStateHandler()
        CustomSpansLocator.getManager()?.registerSessionObserver()
        NetworkInterceptionDi.getNetworkInterceptor().start()
        ApmServiceLocator.getFragmentCollector().start()
        // The refresh runs after interception and fragment collection have started, and a sync
        // follows for data already stored.
        refreshFeatures()
        sync()
    }

    /** The features read their switches again and start or stop to match. */
    private fun refreshFeatures() {
        // A manager the locator returns as null is skipped; the network interceptor is always
        // refreshed.
        UiTraceDependencies.getTraceManager()?.onFeatureStateChanged()
        ScreenLoadingServiceLocator.getScreenLoadingManager()?.onFeatureStateChanged()
        ScreenRenderingDi.getScreenRenderingManager()?.onFeatureStateChanged()
        NetworkInterceptionDi.getNetworkInterceptor().refresh()
        // Compose spans are started rather than notified, on both the start and the off path.
        ComposeSpansServiceLocator.getManager()?.start()
        ApmServiceLocator.getWebViewTraceManager()?.runCleanupIfDisabled()
    }

    /**
     * Queued on the sync executor, so the caller does not wait for syncIfRequired.
     */
    private fun sync() = ApmServiceLocator.getSyncExecutor().execute { ApmServiceLocator.getSyncHandler().syncIfRequired() }
}
