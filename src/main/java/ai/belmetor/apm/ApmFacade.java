/*
 * Exposes the APM controls as one object. Setter calls read the shared ApmSettings from
 * ApmServiceLocator and check gates such as API level, the APM switch, account availability and a
 * per-feature flag. When a gate fails they log through the injected logger; when the gates pass
 * they store the new setting and notify or forward to the matching handler or manager. Handlers
 * and managers are looked up in static locators on each call, and many calls do nothing when a
 * lookup returns null. Work is dispatched in three ways: network-log and app-launch actions go to
 * named executors, custom UI trace start and end go to the main thread, and cross-platform
 * reporting goes to the ordered IO task keyed "cp-ui-executor", so those methods return before the
 * work runs. Turning APM off also tears down app-launch, network-log, fragment and session state.
 */
package ai.belmetor.apm;

import ai.belmetor.apm.appflow.di.AppFlowServiceProvider;
import ai.belmetor.apm.appflow.manager.AppFlowManager;
import ai.belmetor.apm.attributes.listeners.OnNetworkTraceListener;
import ai.belmetor.apm.compose.compose_spans.ComposeSpanTracker;
import ai.belmetor.apm.compose.compose_spans.ComposeSpansServiceLocator;
import ai.belmetor.apm.configuration.ApmSettings;
import ai.belmetor.apm.configuration.StateController;
import ai.belmetor.apm.configuration.cp.APMFeatureAvailabilityChecker;
import ai.belmetor.apm.configuration.cp.FeatureAvailabilityCallback;
import ai.belmetor.apm.configuration.cp.RefreshRateCallback;
import ai.belmetor.apm.configuration.cp.ToleranceValueCallback;
import ai.belmetor.apm.customspans.di.CustomSpansLocator;
import ai.belmetor.apm.customspans.manager.CustomSpanTracker;
import ai.belmetor.apm.di.ApmServiceLocator;
import ai.belmetor.apm.eventbus.ApmStateEventBus;
import ai.belmetor.apm.fragment.FragmentCollector;
import ai.belmetor.apm.handler.applaunch.AppLaunchHandler;
import ai.belmetor.apm.handler.fragment.FragmentHandler;
import ai.belmetor.apm.handler.networklog.NetworkLogHandler;
import ai.belmetor.apm.handler.uitrace.customuitraces.CustomUiTraceHandler;
import ai.belmetor.apm.lifecycle.AppLifecycleMonitor;
import ai.belmetor.apm.logger.internal.InternalApmLogger;
import ai.belmetor.apm.model.EventTimeMetricCapture;
import ai.belmetor.apm.model.TimedValue;
import ai.belmetor.apm.sanitization.AsyncSanitizer;
import ai.belmetor.apm.screenloading.di.ScreenLoadingServiceLocator;
import ai.belmetor.apm.screenloading.manager.ScreenLoadingManager;
import ai.belmetor.apm.screenrendering.di.ScreenRenderingDi;
import ai.belmetor.apm.screenrendering.manager.ScreenRefreshRateManager;
import ai.belmetor.apm.screenrendering.models.cp.BelmetorScreenRenderingData;
import ai.belmetor.apm.uitrace.di.UiTraceDependencies;
import ai.belmetor.apm.uitrace.manager.UiTraceManager;
import ai.belmetor.apm.webview.webview_trace.manager.WebViewTraceManager;
import ai.belmetor.library.BuildFieldsProvider;
import ai.belmetor.library.core.eventbus.instabugeventbus.InstabugEventBus;
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogListener;
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate;
import ai.belmetor.library.util.threading.PoolProvider;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.Window;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry point for APM (Application Performance Monitoring) functionality.
 */
public class ApmFacade {

    /**
     * Receives every refusal, warning and truncation message these methods produce. The methods
     * log and return instead of throwing.
     */
    private final InternalApmLogger logger;

    /**
     * The logger is the only per-instance state. Settings, handlers and managers all come from
     * static locators at call time, so separate instances act on the same shared state.
     */
    public ApmFacade(InternalApmLogger logger) {
        this.logger = logger;
    }

    /**
     * Turning APM on is refused when isApmFeatureAvailable() is false, and nothing changes.
     * Turning it off is never refused. The flag is written before the event is posted, so anything
     * that reads the setting in response to the event sees the new value.
     */
    public void setApmEnabled(boolean enabled) {
        // Disabling skips this gate because of the && enabled condition. For example,
        // setApmEnabled(false) on an account without APM still writes false, posts it and runs the
        // teardown below.
        ApmSettings currentCoreConfiguration = ApmServiceLocator.getCoreConfiguration();
        if (!currentCoreConfiguration.isApmFeatureAvailable() && enabled) {
            logger.logError("APM wasn't enabled as it seems to be disabled for your Belmetor company account. Please, contact support to switch it on for you.");
            return;
        }

        currentCoreConfiguration.setApmSdkEnabled(enabled);
        //updating feature available event
        ((InstabugEventBus) ApmStateEventBus.INSTANCE).post(enabled);

        // Teardown runs before the cached configuration is dropped. Re-enabling has no matching
        // restart step in this method, so traces ended here are not resumed by it.
        if (!enabled) {
            // end running traces if apm is being disabled
            resetFeatures();

            // reset cached configuration
            ApmServiceLocator.resetCaches();
        }

    }

    /**
     * Stops app launch, network logs, fragment tracking and session state, in that order. The
     * first two are queued on their named executors and may still be pending when this returns.
     * The fragment and state resets run synchronously on the caller's thread.
     */
    public void resetFeatures() {
        endAppLaunchTask();

        clearNetworkLogs();

        stopFragmentTracking();

        stopSessionWatcher();
    }

    /**
     * Does nothing when the locator has no fragment handler.
     */
    public void stopFragmentTracking() {
        FragmentHandler fragmentHandler = ApmServiceLocator.getFragmentHandler();
        if (fragmentHandler != null) {
            fragmentHandler.reset();
        }
    }

    /**
     * The handler is created on the caller's thread, but clear() runs later on the network-log
     * executor.
     */
    public void clearNetworkLogs() {
        final NetworkLogHandler handler =
                ApmServiceLocator.createNetworkLogHandler();
        ApmServiceLocator.getNamedExecutor("network_log_thread_executor").execute(new Runnable() {
            @Override
            public void run() {
                handler.clear();
            }
        });
    }

    /**
     * resume, pause and reset follow the same pattern. They skip when no handler is created;
     * otherwise they queue the action on the shared network-log executor so it runs off the
     * caller's thread.
     */
    public void resumeNetworkLogs() {
        final NetworkLogHandler handler = ApmServiceLocator.createNetworkLogHandler();
        if (handler != null) {
            ApmServiceLocator.getNamedExecutor("network_log_thread_executor").execute(new Runnable() {
                @Override
                public void run() {
                    handler.resume();
                }
            });
        }
    }

    public void pauseNetworkLogs() {
        final NetworkLogHandler handler = ApmServiceLocator.createNetworkLogHandler();
        if (handler != null) {
            ApmServiceLocator.getNamedExecutor("network_log_thread_executor").execute(() -> {
                handler.pause();
            });
        }
    }

    public void resetNetworkLogs() {
        final NetworkLogHandler handler = ApmServiceLocator.createNetworkLogHandler();
        if (handler != null) {
            ApmServiceLocator.getNamedExecutor("network_log_thread_executor").execute(() -> {
                handler.reset();
            });
        }
    }

    /**
     * The method reference binds the handler created at this moment, so the later enable() runs on
     * that instance. flush and disable below work the same way.
     */
    public void enableNetworkLogs() {
        final NetworkLogHandler handler = ApmServiceLocator.createNetworkLogHandler();
        ApmServiceLocator.getNamedExecutor("network_log_thread_executor").execute(handler::enable);
    }

    public void flushNetworkLogs() {
        final NetworkLogHandler handler = ApmServiceLocator.createNetworkLogHandler();
        ApmServiceLocator.getNamedExecutor("network_log_thread_executor").execute(handler::flush);
    }

    public void disableNetworkLogs() {
        final NetworkLogHandler handler = ApmServiceLocator.createNetworkLogHandler();
        ApmServiceLocator.getNamedExecutor("network_log_thread_executor").execute(handler::disable);
    }

    /**
     * Public shortcut for a non-silent launch trace of the given type.
     */
    public void startAppLaunch(String launchType) {
        startAppLaunchTrace(launchType, false);
    }

    /**
     * The handler is looked up on the caller's thread, and handleAppLaunch runs later on the
     * app-launch executor. Callers get no result back from it.
     */
    public void startAppLaunchTrace(final String launchType, final boolean isSilentStart) {
        final AppLaunchHandler appLaunchHandler =
                ApmServiceLocator.getAppLaunchHandler();
        ApmServiceLocator.getNamedExecutor("app_launch_thread_executor").execute(new Runnable() {
            @Override
            public void run() {
                appLaunchHandler.handleAppLaunch(launchType, isSilentStart);
            }
        });
    }

    /**
     * Queued on the same app-launch executor as startAppLaunchTrace. resetFeatures uses it when
     * APM is turned off.
     */
    public void endAppLaunchTask() {
        final AppLaunchHandler appLaunchHandler = ApmServiceLocator.getAppLaunchHandler();
        ApmServiceLocator.getNamedExecutor("app_launch_thread_executor").execute(new Runnable() {
            @Override
            public void run() {
                appLaunchHandler.end();
            }
        });
    }

    /**
     * Clears the state held by the feature StateController. A null controller is skipped.
     */
    public void stopSessionWatcher() {
        StateController featureConfiguration = ApmServiceLocator.getFeatureConfiguration();
        if (featureConfiguration != null) {
            featureConfiguration.clearState();
        }
    }

    /**
     * The three launch setters differ only in the type key they pass on. The key picks both the
     * display name and the settings flag used below.
     */
    public void setColdAppLaunch(boolean enabled) {
        validateAppLaunch("cold", enabled);
    }

    public void setHotAppLaunch(boolean enabled) {
        validateAppLaunch("hot", enabled);
    }

    public void setWarmAppLaunch(boolean enabled) {
        validateAppLaunch("warm", enabled);
    }

    /**
     * Checks run in a fixed order, and the first one that fails logs and returns: the APM SDK
     * switch, then account availability, then the per-type account flag. Each message replaces the
     * quoted placeholders, quotes included, with the display name and state. For example,
     * setColdAppLaunch(false) with APM off logs a message starting Cold App launch wasn't
     * disabled.
     */
    private void validateAppLaunch(String appLaunchType, boolean enable) {
        ApmSettings apmConfigurationProvider = ApmServiceLocator.getCoreConfiguration();

        final String launchName = getLaunchTypeName(appLaunchType);
        final String enableDisableState = enable ? "enabled" : "disabled";

        if (!apmConfigurationProvider.isApmSdkEnabled()) {
            logger.logError("\"$s1\" App launch wasn't \"$s2\". Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm"
                    .replace("\"$s1\"", launchName)
                    .replace("\"$s2\"", enableDisableState));
            return;
        }

        if (!apmConfigurationProvider.isApmFeatureAvailable()) {
            logger.logError("\"$s1\" App launch wasn't \"$s2\" as APM seems to be disabled for your Belmetor company account. Please contact support for more information."
                    .replace("\"$s1\"", launchName)
                    .replace("\"$s2\"", enableDisableState));
            return;
        }

        if (!isLaunchTypeEnabled(appLaunchType)) {
            logger.logError("\"$s1\" App launch wasn't \"$s2\" as the feature seems to be disabled for your Belmetor company account. Please contact support for more information."
                    .replace("\"$s1\"", launchName)
                    .replace("\"$s2\"", enableDisableState));
            return;
        }

        // The flag is stored only when every check passes. Disabling then starts a silent trace of
        // that type: setWarmAppLaunch(false) stores false for warm and queues handleAppLaunch with
        // warm and true.
        setLaunchTypeEnabled(appLaunchType, enable);
        if (!enable) { // disabled
            startAppLaunchTrace(appLaunchType, true);
        }
    }



    /**
     * Any key other than cold or hot, including null, is named Warm.
     */
    private String getLaunchTypeName(String appLaunchType) {
        if ("cold".equals(appLaunchType)) {
            return "Cold";
        } else if ("hot".equals(appLaunchType)) {
            return "Hot";
        }
        return "Warm";
    }

    /**
     * Any value other than "cold" or "hot" is checked against isWarmAppLaunchFeatureEnabled().
     */
    private boolean isLaunchTypeEnabled(String appLaunchType) {
        ApmSettings apmConfigurationProvider = ApmServiceLocator.getCoreConfiguration();

        if ("cold".equals(appLaunchType)) {
            return apmConfigurationProvider.isColdAppLaunchFeatureEnabled();
        } else if ("hot".equals(appLaunchType)) {
            return apmConfigurationProvider.isHotAppLaunchFeatureEnabled();
        }
        return apmConfigurationProvider.isWarmAppLaunchFeatureEnabled();
    }

    /**
     * Writes the SDK-side flag for exactly one type. Unlike the two helpers above, a key outside
     * cold, hot and warm changes nothing.
     */
    private void setLaunchTypeEnabled(String appLaunchType, boolean enable) {
        ApmSettings apmConfigurationProvider = ApmServiceLocator.getCoreConfiguration();
        if ("cold".equals(appLaunchType)) {
            apmConfigurationProvider.setColdAppLaunchSdkEnabled(enable);
        } else if ("hot".equals(appLaunchType)) {
            apmConfigurationProvider.setHotAppLaunchSdkEnabled(enable);
        } else if ("warm".equals(appLaunchType)) {
            apmConfigurationProvider.setWarmAppLaunchSdkEnabled(enable);
        }
    }

    /**
     * Only enabling is gated. Disabling always writes false once the API check passes.
     */
    public void setAutoUiTraceEnabled(boolean enabled) {
        // Below API 16 the call returns before any manager is notified.
        if (BuildFieldsProvider.INSTANCE.provideBuildVersion() < Build.VERSION_CODES.JELLY_BEAN) {
            logger.logError("Could not enable Auto UI Trace. Feature is supported on API level 16 and up only.");
            return;
        }

        ApmSettings configurationProvider = ApmServiceLocator.getCoreConfiguration();

        // A refused enable still falls through to the notifications below. The managers are told
        // of a state change even when the stored value did not change.
        if (!configurationProvider.isApmEnabled() && enabled) {
            //isMaster apm not enable
            logger.logError("Auto UI Trace wasn't enabled. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm");
        } else if (!configurationProvider.isAutoUiTracesFeatureEnabled() && enabled) {
            //not feature of auto ui
            logger.logError("Auto UI Trace wasn't enabled as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.");
        } else {
            configurationProvider.setAutoUiTracesSdkEnabled(enabled);
        }

        //if false stop auto ui
        notifyUiTraceManager();
        // The UI trace manager is told first, then screen loading, then screen rendering. Each is
        // skipped when its locator returns null.
        notifyScreenLoadingManager();
        notifyScreenRenderingManager();
    }

    /**
     * Starts a custom UI trace with the given name on the current activity.
     *
     * @param name          the trace name
     * @param callingThread looper of the thread the trace was requested from
     */
    public void startCustomUiTrace(final String name, final Looper callingThread) {
        //this runs on main thread all the time to indicate the trace was called on
        //main thread
        PoolProvider.postMainThreadTask(new Runnable() {
            // Every check runs on the main thread when the task executes, not when the method is
            // called, so the settings seen are the ones current at that later moment. A failed
            // check only produces a log entry.
            @Override
            public void run() {
                if (BuildFieldsProvider.INSTANCE.provideBuildVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                    return;
                }

                if (name == null || name.trim().isEmpty()) {
                    logger.logError("Custom UI Trace wasn't created. Trace name can't be empty or null.");
                    return;
                }

                //check if it's called on main thread
                if (callingThread != Looper.getMainLooper()) {
                    // The looper captured by the caller is compared, not the current one. This
                    // task always runs on the main thread, so checking the current looper would
                    // always pass.
                    logger.logWarning("Custom UI Trace \"$name\" wasn't started as it was called from a non-main thread. Please make sure to start Custom UI Traces from the main thread."
                            .replace("$name", name));
                    return;
                }

                final ApmSettings configurationProvider = ApmServiceLocator.getCoreConfiguration();
                if (!configurationProvider.isApmEnabled()) {
                    logger.logWarning("Custom UI Trace \"$s\" wasn't started. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm"
                            .replace("$s", name));
                    return;
                }

                if (!configurationProvider.isCustomUiTracesFeatureEnabled()) {
                    logger.logWarning("Custom UI Trace \"$s\" wasn't started as the feature seems to be disabled for your Belmetor company account. Please contact support for more information."
                            .replace("$s", name));
                    return;
                }

                // Names are trimmed before they are truncated. A 200-character name with
                // surrounding spaces is trimmed, then cut to its first 150 characters, while the
                // info log still quotes the original untrimmed name.
                String trimmedName = name.trim();

                if (trimmedName.length() > 150) {
                    trimmedName = trimmedName.substring(0, 150);
                    logger.logInfo("Custom UI Trace \"$s\" was truncated as it was too long. Please limit trace names to 150 characters."
                            .replace("$s", name));
                }

                // With no current activity or no handler, the trace is not started and nothing is
                // logged.
                Activity activity = BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity();
                if (activity != null) {
                    CustomUiTraceHandler customUiTrace =
                            ApmServiceLocator.getCustomUiTraceHandler();
                    if (customUiTrace != null) {
                        customUiTrace.startTrace(trimmedName, activity, callingThread);
                    }
                }
            }
        });
    }

    /**
     * Ends the running custom UI trace.
     *
     * @param callingThread looper of the thread the end was requested from
     */
    public void endCustomUiTrace(final Looper callingThread) {
        // As with the start path, the work runs on the main thread. The caller's looper is passed
        // through unchanged to endTrace.
        PoolProvider.postMainThreadTask(new Runnable() {
            @Override
            public void run() {
                if (BuildFieldsProvider.INSTANCE.provideBuildVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                    return;
                }

                CustomUiTraceHandler customUiTrace =
                        ApmServiceLocator.getCustomUiTraceHandler();

                Activity activity;
                // The activity is fetched only when a handler with a current trace exists. Any
                // missing piece leads to the same error log. Rendering data is null on this path.
                if (customUiTrace != null && customUiTrace.getCurrentTrace() != null
                        && (activity = BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity()) != null) {
                    customUiTrace.endTrace(activity, callingThread, null);
                } else {
                    logger.logError("Custom UI Trace wasn't ended. Please make sure to start a UI Trace first by following the instructions at this link: https://docs.belmetor.ai/reference#start-ui-trace");
                }
            }
        });
    }

    /**
     * Cross-platform variant: it runs on the ordered cp-ui task instead of the main thread and
     * hands rendering data to endTrace. Looper.myLooper() here is the looper of the task's thread,
     * which is null if that thread has none.
     */
    void endCustomUiTraceWithData(BelmetorScreenRenderingData data) {
        runOnOrderedIoTask(() -> {
            CustomUiTraceHandler customUiTrace =
                    ApmServiceLocator.getCustomUiTraceHandler();

            Activity activity;
            if (customUiTrace != null && customUiTrace.getCurrentTrace() != null
                    && (activity = BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity()) != null) {
                customUiTrace.endTrace(activity, Looper.myLooper(), data);
            } else {
                logger.logError("Custom UI Trace wasn't ended. Please make sure to start a UI Trace first by following the instructions at this link: https://docs.belmetor.ai/reference#start-ui-trace");
            }
        });
    }

    /**
     * The three notify helpers share one rule: look up the manager, then call
     * onFeatureStateChanged only when it exists.
     */
    private static void notifyScreenLoadingManager() {
        ScreenLoadingManager screenLoadingManager = ScreenLoadingServiceLocator.getScreenLoadingManager();

        if (screenLoadingManager != null) {
            screenLoadingManager.onFeatureStateChanged();
        }
    }

    private static void notifyUiTraceManager() {
        UiTraceManager traceManager = UiTraceDependencies.getTraceManager();

        if (traceManager != null) {
            traceManager.onFeatureStateChanged();
        }
    }

    private static void notifyScreenRenderingManager() {
        ScreenRefreshRateManager screenRenderingManager = ScreenRenderingDi.getScreenRenderingManager();
        if (screenRenderingManager != null) {
            screenRenderingManager.onFeatureStateChanged();
        }
    }

    /**
     * Posted under the same cp-ui key as the other cross-platform calls. Nothing happens when
     * there is no UI trace manager.
     */
    void addUiTraceRenderingData(BelmetorScreenRenderingData data, long startTimeMicro) {
        runOnOrderedIoTask(() -> {
            UiTraceManager traceManager = UiTraceDependencies.getTraceManager();
            if (traceManager != null) {
                traceManager.addRenderingData(data, startTimeMicro);
            }
        });
    }

    /**
     * Adds a listener for network traces.
     */
    public void addOnNetworkTraceListener(OnNetworkTraceListener listener) {
        // Three gates run in order: account availability, APM enabled, then the network feature
        // flag. The first gate that fails logs and returns.
        ApmSettings configurationProvider = ApmServiceLocator.getCoreConfiguration();
        if (!configurationProvider.isApmFeatureAvailable()) {
            logger.logError("addOnNetworkTraceListener wasn't called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.");
            return;
        }

        if (!configurationProvider.isApmEnabled()) {
            logger.logError("addOnNetworkTraceListener wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm");
            return;
        }

        if (!configurationProvider.isNetworkFeatureEnabled()) {
            logger.logError("addOnNetworkTraceListener wasn't called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.");
            return;
        }
        ApmServiceLocator.getAttributesHandler().addOnNetworkTraceListener(listener);
    }

    /**
     * Removes a listener for network traces.
     */
    public void removeOnNetworkTraceListener(OnNetworkTraceListener listener) {
        // Uses the same gates as adding a listener, so a listener cannot be removed while APM is
        // disabled or the network feature is off.
        ApmSettings configurationProvider = ApmServiceLocator.getCoreConfiguration();
        if (!configurationProvider.isApmFeatureAvailable()) {
            logger.logError("removeOnNetworkTraceListener wasn't called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.");
            return;
        }

        if (!configurationProvider.isApmEnabled()) {
            logger.logError("removeOnNetworkTraceListener wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm");
            return;
        }

        if (!configurationProvider.isNetworkFeatureEnabled()) {
            logger.logError("removeOnNetworkTraceListener wasn't called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.");
            return;
        }
        ApmServiceLocator.getAttributesHandler().removeOnNetworkTraceListener(listener);
    }

    /**
     * The gate order differs from addOnNetworkTraceListener: the SDK switch is checked before
     * account availability. The lifecycle monitor comes from the cache, so nothing ends when no
     * cached monitor exists.
     */
    public void endAppLaunch() {
        final ApmSettings configurationProvider = ApmServiceLocator.getCoreConfiguration();
        if (!configurationProvider.isApmSdkEnabled()) {
            logger.logError("endAppLaunch() wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm");
            return;
        }

        if (!configurationProvider.isApmFeatureAvailable()) {
            logger.logError("endAppLaunch() wasn't called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.");
            return;
        }

        AppLifecycleMonitor appLifecycleMonitor =
                ApmServiceLocator.getCachedAppLifecycleMonitor();
        if (appLifecycleMonitor != null) {
            appLifecycleMonitor.endAppLaunch();
        }
    }

    /**
     * enable UI loading
     *
     * @param enabled true to enable loading, false to disable loading
     */
    public void setScreenLoadingEnabled(boolean enabled) {
        // Supported on API 16 and up only. Older devices return before any notification.
        if (BuildFieldsProvider.INSTANCE.provideBuildVersion() < Build.VERSION_CODES.JELLY_BEAN) {
            logger.logError("Could not enable UI loading. Feature is supported on API level 16 and up only.");
            return;
        }

        ApmSettings configurationProvider = ApmServiceLocator.getCoreConfiguration();

        if (configurationProvider == null) {
            logger.logError("Could not enable UI loading. apm configuration provider is null");
            return;
        }

        // Enabling needs three things, checked in this order: APM enabled, the account feature
        // flag, and the auto UI traces SDK switch. Disabling always writes false.
        if (!configurationProvider.isApmEnabled() && enabled) {
            //isMaster apm not enable
            logger.logError("Screen Loading wasn't enabled. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm");
        } else if (!configurationProvider.isScreenLoadingFeatureEnabled() && enabled) {
            //not feature of auto ui
            logger.logError("Screen Loading wasn't enabled as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.");
        } else if (!configurationProvider.isAutoUiTracesSdkEnabled() && enabled) {
            // autoUiTracing is disabled
            logger.logError("Screen Loading wasn\u2019t enabled as Auto UI Traces seems to be disabled. Please make sure to enable Auto UI Traces first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-auto-ui-traces");
        } else {
            configurationProvider.setScreenLoadingSdkEnabled(enabled);
        }

        //if false stop auto ui
        notifyUiTraceManager();
        // Screen rendering is not notified here, unlike in setAutoUiTraceEnabled.
        notifyScreenLoadingManager();
    }

    /**
     * set screen rendering enabled or disabled
     *
     * @param enabled true to enable screen rendering, false to disable it
     */
    public void setScreenRenderingEnabled(boolean enabled) {
        // Requires API 24 (Build.VERSION_CODES.N), a higher floor than the other UI features in
        // this class.
        if (BuildFieldsProvider.INSTANCE.provideBuildVersion() < Build.VERSION_CODES.N) {
            logger.logError("Could not enable screen rendering. Feature is supported on API level 24 and up only.");
            return;
        }
        ApmSettings configurationProvider = ApmServiceLocator.getCoreConfiguration();

        // Follows the same enable-only gating pattern. Unlike screen loading, it does not require
        // auto UI traces to be on.
        if (!configurationProvider.isApmEnabled() && enabled) {
            // Core apm is disabled
            logger.logError("Screen Rendering wasn't enabled. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm");
        } else if (!configurationProvider.isScreenRenderingFeatureEnabled() && enabled) {
            // Screen Rendering feature is disabled
            logger.logError("Screen Rendering wasn't enabled as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.");
        } else {
            configurationProvider.setScreenRenderingSdkEnabled(enabled);
        }

        notifyUiTraceManager();
        notifyScreenRenderingManager();
    }

    /**
     * report screen loading metric manually
     *
     * @param activity        activity to associate the metric to
     * @param screenTimeStart metric
     */
    public void reportScreenLoadingMetric(Class activity, EventTimeMetricCapture screenTimeStart) {
        // Runs synchronously on the caller's thread with no settings checks here. Without a screen
        // loading manager the metric is dropped.
        ScreenLoadingManager screenLoadingManager = ScreenLoadingServiceLocator.getScreenLoadingManager();
        if (screenLoadingManager != null) {
            screenLoadingManager.reportScreenLoadingMetric(activity, screenTimeStart);
        }
    }

    /**
     * Account checks come before the SDK switch here, the reverse of endAppLaunch. Disabling
     * passes both gates and always stops the collector.
     */
    public void setFragmentSpansEnabled(boolean enabled) {
        ApmSettings configurationProvider = ApmServiceLocator.getCoreConfiguration();

        // Check if the feature can be enabled
        if ((!configurationProvider.isApmFeatureAvailable() || !configurationProvider.isFragmentSpansFeatureEnabled()) && enabled) {
            logger.logError("setFragmentSpansEnabled wasn\u2019t called as the feature seems to be disabled for your Belmetor company account. Please contact support for more information.");
            return;
        }

        if (!configurationProvider.isApmSdkEnabled() && enabled) {
            logger.logError("setFragmentSpansEnabled wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm");
            return;
        }

        // Always update the state (true/false)
        configurationProvider.setFragmentSpansSdkEnabled(enabled);
        // The stored flag and the collector are updated together, with the setting written first.
        applyFragmentSpansState(enabled);
    }

    /**
     * Start or stop is chosen only from the argument, not from the stored setting.
     */
    private void applyFragmentSpansState(boolean enabled) {
        FragmentCollector fragmentCollector = ApmServiceLocator.getFragmentCollector();
        if (enabled) {
            fragmentCollector.start();
        } else {
            fragmentCollector.stop();
        }
    }

    // Runs the task on the ordered IO executor shared by cross-platform UI calls
    private void runOnOrderedIoTask(Runnable runnable) {
        // Each method that calls this helper uses the same key. That is how
        // endCustomUiTraceWithData, addUiTraceRenderingData, reportUiTraceEvent and the screen
        // loading reports reach the same task queue.
        PoolProvider.postOrderedIOTask("cp-ui-executor", runnable);
    }

    /**
     * Passed straight to the network repository, with no APM checks.
     */
    public void addNetworkLogListener(NetworkLogListener listener) {
        ApmServiceLocator.getNetworkRepository().setNetworkLogListener(listener);
    }

    /**
     * No APM or account gating here. The tracker itself receives the flag, and nothing happens
     * when no tracker exists.
     */
    public void setComposeSpansEnabled(boolean enabled) {
        ComposeSpanTracker composeSpanTracker = ComposeSpansServiceLocator.INSTANCE.getManager();

        if (composeSpanTracker != null) {
            composeSpanTracker.setEnabled(enabled);
        }
    }




    /**
     * Same pattern as compose spans: no gating, and no effect without a web view trace manager.
     */
    public void setWebViewTraceEnabled(boolean enable) {
        WebViewTraceManager webViewTraceManager = ApmServiceLocator.getWebViewTraceManager();
        if (webViewTraceManager != null) {
            webViewTraceManager.setEnabled(enable);
        }
    }

    /**
     * Looked up on each call, so events are dropped while the provider has no flow manager.
     */
    private static AppFlowManager getAppFlowManager() {
        return AppFlowServiceProvider.INSTANCE.getFlowManager();
    }

    /**
     * remove, add and update all pass the TimedValue on unchanged and skip when no manager exists.
     */
    public void removeAppFlowEvent(TimedValue key) {
        AppFlowManager manager = getAppFlowManager();
        if (manager != null) {
            manager.remove(key);
        }
    }

    public void addAppFlowEvent(TimedValue event) {
        AppFlowManager manager = getAppFlowManager();
        if (manager != null) {
            manager.add(event);
        }
    }

    public void updateAppFlowEvent(TimedValue event) {
        AppFlowManager manager = getAppFlowManager();
        if (manager != null) {
            manager.update(event);
        }
    }

    /**
     * Within one task, the screen loading manager learns that the UI trace ended before the trace
     * manager records it.
     */
    public void reportUiTraceEvent(String traceName, long startTimeMicro, long traceId) {
        runOnOrderedIoTask(() -> {
            ScreenLoadingManager screenLoadingManager = ScreenLoadingServiceLocator.getScreenLoadingManager();
            if (screenLoadingManager != null) {
                screenLoadingManager.onUiTraceEnded();
            }
            UiTraceManager traceManager = UiTraceDependencies.getTraceManager();
            if (traceManager != null) {
                traceManager.reportUiTrace(traceName, startTimeMicro, traceId);
            }
        });
    }

    public void reportScreenLoadingTiming(
            long screenLoadingStartTimeMicro,
            long screenLoadingDuration,
            long uiTraceId,
            Map attributes
    ) {
        // The map is copied on the caller's thread before queuing, so later changes the caller
        // makes to its own map do not reach the queued report. The copy is shallow, and null stays
        // null.
        final Map clonedAttrs = attributes != null
                ? new HashMap(attributes)
                : null;

        runOnOrderedIoTask(() -> {
            ScreenLoadingManager screenLoadingManager = ScreenLoadingServiceLocator.getScreenLoadingManager();
            if (screenLoadingManager != null) {
                screenLoadingManager.reportScreenLoadingTiming(
                        screenLoadingStartTimeMicro,
                        screenLoadingDuration,
                        uiTraceId,
                        clonedAttrs
                );
            }
        });
    }

    /**
     * report screen loading with custom name
     *
     * @param screenName                used as screen name
     * @param screenLoadingStartTimeMicro start time of screen loading
     * @param screenLoadingDuration     duration of screen loading
     * @param attributes                custom attributes
     */
    public void reportNamedScreenLoadingTiming(
            String screenName,
            long screenLoadingStartTimeMicro,
            long screenLoadingDuration,
            Map attributes
    ) {
        // Uses the same copy-before-queue step as reportScreenLoadingTiming, but the report is
        // keyed by screen name instead of a UI trace id.
        final Map clonedAttrs = attributes != null
                ? new HashMap(attributes)
                : null;

        runOnOrderedIoTask(() -> {
            ScreenLoadingManager screenLoadingManager = ScreenLoadingServiceLocator.getScreenLoadingManager();
            if (screenLoadingManager != null) {
                screenLoadingManager.reportNamedScreenLoadingTiming(
                        screenName,
                        screenLoadingStartTimeMicro,
                        screenLoadingDuration,
                        clonedAttrs
                );
            }
        });
    }

    /**
     * Queued on the cp-ui task. The report is dropped when there is no screen loading manager.
     */
    public void reportScreenLoadingDuration(long timeStampMicro, long uiTraceId) {
        runOnOrderedIoTask(() -> {
            ScreenLoadingManager screenLoadingManager = ScreenLoadingServiceLocator.getScreenLoadingManager();
            if (screenLoadingManager != null) {
                screenLoadingManager.reportScreenLoadingDuration(timeStampMicro, uiTraceId);
            }
        });
    }

    /**
     * Checks whether the given feature key of the given module is available.
     *
     * @param module   the module to check
     * @param key      the feature key
     * @param listener triggered with the availability result
     */
    public void checkFeatureAvailability(String module, String key,
                                         FeatureAvailabilityCallback listener) {
        // Delegates to the shared availability checker. The result arrives through the listener
        // rather than as a return value.
        APMFeatureAvailabilityChecker.INSTANCE.checkFeatureAvailability(module, key, listener);
    }

    /**
     * Synchronous form of the check above, answered by the same checker.
     */
    public boolean isFeatureAvailable(String module, String key) {
        return APMFeatureAvailabilityChecker.INSTANCE.isFeatureAvailable(module, key);
    }

    /**
     * Adds a source Asynchronous sanitizer to the list.
     *
     * @param sanitizer your custom sanitizer
     */
    public void addAsyncSanitizer(AsyncSanitizer sanitizer) {
        // Set on the network repository with no APM gating.
        ApmServiceLocator.getNetworkRepository().setSanitizer(sanitizer);
    }

    /**
     * Fetches the refresh rate of the given window and invokes the callback with the result.
     * @param window The window whose refresh rate is to be fetched.
     * @param callback The callback to be invoked with the result, or with null when no
     *                 screen rendering manager is available.
     */
    public void fetchRefreshRate(Window window, RefreshRateCallback callback) {
        // The manager lookup happens inside the task. When no manager exists, the null result is
        // therefore also delivered from the cp-ui task.
        runOnOrderedIoTask(() -> {
            ScreenRefreshRateManager screenRefreshRateManager = ScreenRenderingDi.getScreenRenderingManager();
            if (screenRefreshRateManager != null) {
                screenRefreshRateManager.fetchRefreshRate(window, callback);
            } else {
                callback.invoke(null); // no rendering manager available
            }
        });
    }

    /**
     * The tolerance is read when the task runs, not when this method is called. A setting changed
     * in between is the one reported.
     */
    public void fetchToleranceValue(ToleranceValueCallback callback) {
        // The callback receives getScreenRenderingTolerance() and is invoked on the ordered cp-ui thread,
        // not the caller's thread.
        runOnOrderedIoTask(() -> callback.invoke(ApmServiceLocator.getCoreConfiguration().getScreenRenderingTolerance()));
    }

    /**
     * Creates a custom span with the given name and start / end timestamps.
     *
     * @param name     the custom span name
     * @param startDate start timestamp
     * @param endDate end timestamp
     */
    void reportCustomSpan(String name, Date startDate, Date endDate) {
        // The dates are read only when a tracker exists. Milliseconds become microseconds by
        // multiplying by 1000: a start of 1,000 ms and an end of 1,250 ms give a start of
        // 1,000,000 us and a duration of 250,000 us. Unlike reportCustomSpanMetrics, this uses
        // wall-clock dates and does no name validation here.
        CustomSpanTracker customSpanTracker = CustomSpansLocator.getManager();

        if (customSpanTracker != null) {
            long startTimeMicro = startDate.getTime() * 1000;
            long durationMicro = (endDate.getTime() * 1000) - startTimeMicro;
            customSpanTracker.createCustomSpan(name, startTimeMicro, durationMicro);
        }
    }

    /**
     * Creates a custom span with the given name and start / end EventTimeMetricCapture timestamps.
     *
     * @param name     the custom span name
     * @param startTime start timestamp (EventTimeMetricCapture)
     * @param endTime end timestamp (EventTimeMetricCapture)
     */
    public void reportCustomSpanMetrics(String name, EventTimeMetricCapture startTime, EventTimeMetricCapture endTime) {
        // The times are read from the captures before the tracker is looked up. With no tracker
        // they are discarded.
        long startTimeMicro = startTime.getTimeStampMicro();
        // The duration comes from the monotonic clock, in microseconds. An end before the start
        // gives a negative duration.
        long durationMicro = endTime.getDurationMicroStartingFrom(startTime);

        CustomSpanTracker customSpanTracker = CustomSpansLocator.getManager();
        if (customSpanTracker != null) {
            // validateSpanName returns the id to save under, or null; on null nothing is saved.
            String customSpanId = customSpanTracker.validateSpanName(name);
            if (customSpanId != null) {
                customSpanTracker.saveCustomSpan(customSpanId, startTimeMicro, durationMicro);
            }
        }
    }
}
