/*
 * Turns service-locator lookups into DependencyProvider instances for UI traces. Each invoke asks
 * ApmServiceLocator or UiTraceDependencies again and caches nothing, so a consumer gets whatever
 * the locator returns at that moment, null included.
 */
package ai.belmetor.apm.uitrace.di

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.uitrace.UiTraceComponents
import ai.belmetor.apm.uitrace.handler.NativeUiTraceHandler
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityLifecycleAdapter
import ai.belmetor.apm.uitrace.handler.CpUiTraceHandler
import ai.belmetor.apm.uitrace.handler.UiTraceHandler
import ai.belmetor.apm.util.powermanagement.BatteryLevelChangeListener
import ai.belmetor.apm.util.powermanagement.PowerSaveModeListener
import ai.belmetor.apm.webview.webview_trace.configuration.TraceConfigurations
import ai.belmetor.apm.webview.webview_trace.manager.WebViewTraceManager
import ai.belmetor.library.factory.ParameterizedFactory
import android.app.Application

internal class WebViewConfigurationProvider : DependencyProvider<TraceConfigurations?> {
    override fun invoke(): TraceConfigurations? = ApmServiceLocator.getWebViewTraceConfiguration()
}

internal class WebViewTraceManagerProvider : DependencyProvider<WebViewTraceManager?> {
    override fun invoke(): WebViewTraceManager? = ApmServiceLocator.getWebViewTraceManager()
}

/**
 * With a null handler, UiTracesRepositoryImpl skips markPending and the session updates, and its
 * endUiTrace then returns null because applyParams yields null.
 */
internal class UiTraceHandlerProvider : DependencyProvider<UiTraceHandler?> {
    override fun invoke(): UiTraceHandler? = UiTraceDependencies.getTraceHandler()
}

/**
 * The Long given to create is the trace's start timestamp. A null factory, or a null from the
 * factory, means createUiTrace caches nothing.
 */
internal class UiTraceComponentsFactoryProvider : DependencyProvider<ParameterizedFactory<UiTraceComponents?, Long>?> {
    override fun invoke(): ParameterizedFactory<UiTraceComponents?, Long>? = UiTraceDependencies.getUiTraceComponentsFactory()
}

internal class BatteryLevelChangeBroadcastProvider : DependencyProvider<BatteryLevelChangeListener?> {
    override fun invoke(): BatteryLevelChangeListener? = ApmServiceLocator.getPowerManagement()
}

internal class PowerSaveModeBroadcastProvider : DependencyProvider<PowerSaveModeListener?> {
    override fun invoke(): PowerSaveModeListener? = ApmServiceLocator.getPowerSaveMonitor()
}

/** The native UI trace handler. */
internal class NativeUiTraceHandlerProvider : DependencyProvider<NativeUiTraceHandler> {
    /**
     * This provider is non-null, unlike the cross-platform one, so UiTraceManagerImpl registers
     * its handler without a null check.
     */
    override fun invoke(): NativeUiTraceHandler = UiTraceDependencies.createNativeUiTraceHandler()
}

/** The cross-platform UI trace handler, null without a screen rendering cache. */
internal class CpUiTraceHandlerProvider : DependencyProvider<CpUiTraceHandler?> {
    override fun invoke(): CpUiTraceHandler? = UiTraceDependencies.createCpUiTraceHandler()
}

/** The Application callbacks that give each screen visit its UI trace id. */
internal class ActivityLifecycleCallbacksProvider : DependencyProvider<Application.ActivityLifecycleCallbacks> {
    /**
     * A new adapter is built on every invoke, each with its own WeakHashMap of trace ids. The ids
     * stay distinct across adapters because nextId's strictly increasing counter lives in the
     * companion object.
     */
    override fun invoke(): Application.ActivityLifecycleCallbacks =
        ActivityLifecycleAdapter(UiTraceDependencies.createActivityCallbacks())
}
