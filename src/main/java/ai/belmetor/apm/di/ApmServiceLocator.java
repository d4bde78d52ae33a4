/*
 * Keeps a static registry that builds APM's collaborators on demand and returns the same instance
 * again where it holds one. Getters follow three patterns: synchronized lazy singletons in plain
 * static fields; double-checked volatile singletons for the fragment, web view, dispatcher and
 * readiness objects; and WeakReference caches that are rebuilt once the garbage collector clears
 * the referent. Methods named create* return a new object on every call. Builders call one
 * another, so asking for one object can also build the core settings or fetch the context, the
 * database manager or the shared preferences. Where a builder checks for a missing piece, it
 * returns null without caching anything, so a later call tries again. Synchronized static methods
 * and the synchronized(ApmServiceLocator.class) blocks lock the same class monitor, so they
 * exclude one another. resetCaches drops a subset of the cached singletons so that the next call
 * rebuilds them.
 */
package ai.belmetor.apm.di;

import ai.belmetor.apm.ApmFacade;
import ai.belmetor.apm.ApmSessionDataController;
import ai.belmetor.apm.appStateDispacher.AppStateDispatcher;
import ai.belmetor.apm.cache.handler.applaunch.AppLaunchCacheHandler;
import ai.belmetor.apm.cache.handler.applaunch.AppLaunchCacheHandlerImpl;
import ai.belmetor.apm.cache.handler.fragments.FragmentCacheHandler;
import ai.belmetor.apm.cache.handler.fragments.FragmentCacheHandlerImpl;
import ai.belmetor.apm.cache.handler.fragments.FragmentEventsCacheHandler;
import ai.belmetor.apm.cache.handler.fragments.FragmentEventsCacheHandlerImpl;
import ai.belmetor.apm.cache.handler.networklog.NetworkLogCacheHandler;
import ai.belmetor.apm.cache.handler.networklog.NetworkLogCacheHandlerImpl;
import ai.belmetor.apm.cache.handler.networklog.NetworkLogDbHandler;
import ai.belmetor.apm.cache.handler.networklog.NetworkLogDbHandlerImpl;
import ai.belmetor.apm.cache.handler.networklog.NetworkLogRecorder;
import ai.belmetor.apm.cache.handler.networklog.NetworkLogRecorderImpl;
import ai.belmetor.apm.cache.handler.session.SessionCacheHandler;
import ai.belmetor.apm.cache.handler.session.SessionMetaDataCacheHandler;
import ai.belmetor.apm.cache.handler.session.SessionCacheHandlerImpl;
import ai.belmetor.apm.cache.handler.session.SessionCacheManager;
import ai.belmetor.apm.cache.handler.uitrace.UiTraceCacheHandler;
import ai.belmetor.apm.cache.handler.uitrace.UiTraceCacheHandlerImpl;
import ai.belmetor.apm.cache.handler.uitrace.UiTraceCacheManager;
import ai.belmetor.apm.cache.handler.uitrace.UiTraceCacheManagerImpl;
import ai.belmetor.apm.common.concurrent.NamedOrderedExecutor;
import ai.belmetor.apm.configuration.ApmSettings;
import ai.belmetor.apm.configuration.ApmSettingsImpl;
import ai.belmetor.apm.configuration.ConfigurationFactory;
import ai.belmetor.apm.configuration.ConfigurationFactoryImpl;
import ai.belmetor.apm.configuration.ConfigurationParser;
import ai.belmetor.apm.configuration.ConfigurationsManager;
import ai.belmetor.apm.configuration.ConfigurationsManagerImpl;
import ai.belmetor.apm.configuration.PersistedPropertyFactory;
import ai.belmetor.apm.configuration.PropertyFactory;
import ai.belmetor.apm.configuration.SharedPreferencesPropertyFactory;
import ai.belmetor.apm.configuration.StateController;
import ai.belmetor.apm.fragment.FragmentCallback;
import ai.belmetor.apm.fragment.FragmentCallbackImpl;
import ai.belmetor.apm.fragment.FragmentCollector;
import ai.belmetor.apm.fragment.FragmentCollectorImpl;
import ai.belmetor.apm.handler.applaunch.AppLaunchHandler;
import ai.belmetor.apm.handler.applaunch.AppLaunchHandlerImpl;
import ai.belmetor.apm.handler.attributes.AttributesHandler;
import ai.belmetor.apm.handler.attributes.AttributesHandlerImpl;
import ai.belmetor.apm.handler.fragment.FragmentSpansHandler;
import ai.belmetor.apm.handler.fragment.FragmentSpansHandlerImpl;
import ai.belmetor.apm.handler.networklog.NetworkLogHandler;
import ai.belmetor.apm.handler.networklog.NetworkLogHandlerImpl;
import ai.belmetor.apm.handler.session.SessionHandler;
import ai.belmetor.apm.handler.session.SessionHandlerImpl;
import ai.belmetor.apm.handler.session.SessionStateHandler;
import ai.belmetor.apm.handler.session.SessionStateHandlerImpl;
import ai.belmetor.apm.handler.uitrace.customuitraces.CustomUiTraceHandler;
import ai.belmetor.apm.handler.uitrace.customuitraces.CustomUiTraceHandlerImpl;
import ai.belmetor.apm.handler.uitrace.uiloading.LegacyUiLoadingHandler;
import ai.belmetor.apm.handler.uitrace.uiloading.ModernUiLoadingHandler;
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingHandler;
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandler;
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandlerImpl;
import ai.belmetor.apm.lifecycle.ActivityLifecycleListener;
import ai.belmetor.apm.lifecycle.AppLifecycleHandler;
import ai.belmetor.apm.lifecycle.AppLifecycleMonitor;
import ai.belmetor.apm.lifecycle.AppLifecycleMonitorImpl;
import ai.belmetor.apm.lifecycle.LifecycleListener;
import ai.belmetor.apm.lifecycle.LifecycleListenerImpl;
import ai.belmetor.apm.logger.internal.InternalApmLogger;
import ai.belmetor.apm.networkinterception.NetworkInterceptionHelper;
import ai.belmetor.apm.networkinterception.configuration.NetworkInterceptionConfigurations;
import ai.belmetor.apm.networkinterception.configuration.NetworkInterceptionConfigurationsImpl;
import ai.belmetor.apm.networkinterception.external_network_trace.ExternalNetworkTraceFactory;
import ai.belmetor.apm.networkinterception.external_network_trace.ExternalTraceHeadersGenerator;
import ai.belmetor.apm.networkinterception.external_network_trace.SpanIdGenerator;
import ai.belmetor.apm.networkinterception.external_network_trace.TraceIdGenerator;
import ai.belmetor.apm.networkinterception.map.NetworkInterceptionMapper;
import ai.belmetor.apm.networkinterception.repository.NetworkLogStore;
import ai.belmetor.apm.networkinterception.repository.NetworkLogStoreImpl;
import ai.belmetor.apm.networkinterception.sanitization.SanitizerConfiguration;
import ai.belmetor.apm.networkinterception.sanitization.SanitizerFactory;
import ai.belmetor.apm.networkinterception.sanitization.SanitizerProvider;
import ai.belmetor.apm.networking.handler.NetworkHandler;
import ai.belmetor.apm.networking.handler.NetworkHandlerImpl;
import ai.belmetor.apm.networking.mapping.applaunch.AppLaunchMapper;
import ai.belmetor.apm.networking.mapping.applaunch.AppLaunchMapperImpl;
import ai.belmetor.apm.networking.mapping.fragment_span.FragmentSpanMapper;
import ai.belmetor.apm.networking.mapping.fragment_span.FragmentSpanMapperImpl;
import ai.belmetor.apm.networking.mapping.networklog.NetworkLogMapper;
import ai.belmetor.apm.networking.mapping.networklog.NetworkLogMapperImpl;
import ai.belmetor.apm.networking.mapping.screenrendering.ScreenRenderingJsonMapper;
import ai.belmetor.apm.networking.mapping.screenrendering.ScreenRenderingMapper;
import ai.belmetor.apm.networking.mapping.sessions.SessionFeatureMapper;
import ai.belmetor.apm.networking.mapping.sessions.SessionsMapper;
import ai.belmetor.apm.networking.mapping.sessions.SessionsMapperImpl;
import ai.belmetor.apm.networking.mapping.uiloading.UiLoadingMapper;
import ai.belmetor.apm.networking.mapping.uiloading.UiLoadingMapperImpl;
import ai.belmetor.apm.networking.mapping.uitrace.UiTraceMapper;
import ai.belmetor.apm.networking.mapping.uitrace.UiTraceMapperImpl;
import ai.belmetor.apm.preferences.ApmPreferences;
import ai.belmetor.apm.sanitization.Sanitizer;
import ai.belmetor.apm.screenrendering.di.ScreenRenderingDi;
import ai.belmetor.apm.sync.SyncController;
import ai.belmetor.apm.sync.SyncControllerImpl;
import ai.belmetor.apm.uitrace.UiTraceSessionMapper;
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityCallbacksHandler;
import ai.belmetor.apm.util.ContextUtils;
import ai.belmetor.apm.util.device.DeviceInfoProvider;
import ai.belmetor.apm.util.device.DeviceInfoProviderImpl;
import ai.belmetor.apm.util.logging.LoggerPenalty;
import ai.belmetor.apm.util.plugin.PluginManager;
import ai.belmetor.apm.util.powermanagement.PowerManagementHelper;
import ai.belmetor.apm.util.powermanagement.PowerSaveModeMonitor;
import ai.belmetor.apm.v3_session_data_readiness.SessionDataReadinessHandler;
import ai.belmetor.apm.v3_session_data_readiness.SessionDataReadinessHandlerImpl;
import ai.belmetor.apm.v3_session_data_readiness.SessionDataReadinessProvider;
import ai.belmetor.apm.webview.vital.WebVitalsBridge;
import ai.belmetor.apm.webview.webview_trace.WebViewTraceJsonMapper;
import ai.belmetor.apm.webview.webview_trace.configuration.TraceConfigurations;
import ai.belmetor.apm.webview.webview_trace.configuration.WebViewTraceConfigParser;
import ai.belmetor.apm.webview.webview_trace.configuration.WebViewTraceConfigStore;
import ai.belmetor.apm.webview.webview_trace.flow.CollectorWebViewFlow;
import ai.belmetor.apm.webview.webview_trace.flow.CompositeWebViewFlow;
import ai.belmetor.apm.webview.webview_trace.flow.ConfigurableWebViewFlow;
import ai.belmetor.apm.webview.webview_trace.flow.UpdaterWebViewFlow;
import ai.belmetor.apm.webview.webview_trace.flow.WebViewFlow;
import ai.belmetor.apm.webview.webview_trace.handler.WebViewCacheHandler;
import ai.belmetor.apm.webview.webview_trace.handler.WebViewCacheHandlerImpl;
import ai.belmetor.apm.webview.webview_trace.handler.WebViewEventHandler;
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceFlow;
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceSaver;
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceSaverImpl;
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceRecordFactory;
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceRepository;
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceRepositoryImpl;
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceHandler;
import ai.belmetor.apm.webview.webview_trace.manager.WebViewTraceManager;
import ai.belmetor.apm.webview.webview_trace.manager.WebViewTraceManagerImpl;
import ai.belmetor.apm.webview.webview_trace.model.VitalsJsonMapper;
import ai.belmetor.apm.webview.webview_trace.model.WebViewCacheMapper;
import ai.belmetor.apm.webview.webview_trace.util.WebViewSizeEventResolver;
import ai.belmetor.apm.webview.webview_trace.util.WebViewUrlSanitizer;
import ai.belmetor.apm.webview.webview_trace.util.WebViewUrlSanitizerImpl;
import ai.belmetor.library.AppLaunchIDProvider;
import ai.belmetor.library.Belmetor;
import ai.belmetor.library.SpanIDProvider;
import ai.belmetor.library.core.eventbus.OnSessionCrashedEventBus;
import ai.belmetor.library.factory.ParameterizedFactory;
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator;
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager;
import ai.belmetor.library.internal.utils.stability.handler.exception.ExceptionHandler;
import ai.belmetor.library.map.Mapper;
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator;
import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider;
import ai.belmetor.library.networkv2.NetworkManager;
import ai.belmetor.library.networkv2.utils.IBGDomainProvider;
import ai.belmetor.library.sessionV3.providers.FeatureSessionDataController;
import ai.belmetor.library.settings.SettingsManager;
import ai.belmetor.library.util.DeviceStateProvider;
import ai.belmetor.library.util.LimitConstraintApplier;
import ai.belmetor.library.util.debug.DebugUtils;
import ai.belmetor.library.util.debug.DebugUtilsImpl;
import ai.belmetor.library.util.threading.PoolProvider;
import ai.belmetor.library.util.threading.PriorityThreadFactory;
import ai.belmetor.library.webview.di.ExternalWebViewServiceLocator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Builds, caches and provides the dependencies used across APM's components.
 */
public abstract class ApmServiceLocator {

    /**
     * Set through setContext and preferred over the SDK application context by getContext, so
     * every builder that needs a context sees this one once it is set.
     */
    private static Context applicationContext;

    /**
     * One ApmSettingsImpl serves both getCoreConfiguration and getFeatureConfiguration, so
     * settings and state control always act on the same object.
     */
    private static ApmSettingsImpl coreConfiguration;

    /**
     * Stays null until a preference store is available; getNetworkInterceptionConfiguration keeps
     * retrying while it is null.
     */
    private static NetworkInterceptionConfigurations networkInterceptionConfiguration;

    /**
     * Built once under the class lock; resetCaches does not clear it, so the first settings and
     * providers it receives stay in use.
     */
    private static ConfigurationsManager configurationManager;

    private static SyncController syncHandler;

    /**
     * Maps each executor name to its own single-thread pool. It is created on the first
     * getNamedExecutor call and set back to null by resetCaches.
     */
    private static Map<String, Executor> namedExecutors;

    private static AppLaunchHandler appLaunchHandler;

    private static AppLaunchCacheHandler appLaunchCacheHandler;

    private static SessionHandler sessionHandler;

    /**
     * The referent may be collected whenever no caller holds the handler, after which
     * getCachedSessionHandler builds a new one. Callers must not rely on getting the same instance
     * across calls.
     */
    private static WeakReference<SessionCacheHandler> cachedSessionHandler;

    /**
     * Weakly held like the session cache handler; getNetworkHandler builds a new
     * NetworkHandlerImpl once this referent is gone.
     */
    private static WeakReference<NetworkHandler> cachedNetworkHandler;

    private static WeakReference<SessionsMapper> cachedSessionsMapper;

    private static WeakReference<UiTraceMapper> cachedUiTraceMapper;

    /**
     * Returned by getUiTraceCacheHandler. Its type is UiTraceCacheManager, while the field named
     * uiTraceCache holds the UiTraceCacheHandler; both are cleared by resetCaches.
     */
    private static UiTraceCacheManager uiTraceCacheHandler;

    private static UiTraceCacheHandler uiTraceCache;

    /**
     * getDatabaseManager fills this only when a context exists and DatabaseManager.getInstance
     * succeeds.
     */
    private static WeakReference<DatabaseManager> cachedDatabaseManager;

    private static SessionStateHandler sessionStateHandler;

    /**
     * Held as the implementation type so that one object can be returned both as a
     * CustomUiTraceHandler and as an ActivityCallbacksHandler.
     */
    private static CustomUiTraceHandlerImpl customUiTraceHandler;

    private static AttributesHandler attributesHandler;

    private static AppLifecycleHandler appLifecycleHandler;

    private static ActivityLifecycleListener activityLifecycleListener;

    /**
     * Built by the first getAppLifecycleMonitor call. The context and isAfterInit passed to later
     * calls are ignored, and getCachedAppLifecycleMonitor reads this field without building it.
     */
    private static AppLifecycleMonitor appLifecycleMonitor;

    /**
     * Created once and kept for the process; resetCaches leaves it in place.
     */
    private static NetworkLogStore networkRepository;

    /**
     * These fields are read outside the lock by double-checked getters. volatile makes a fully
     * built instance visible to other threads once it is assigned, so the first check is never
     * made against a half-built object.
     */
    private static volatile FragmentCacheHandler fragmentCache;
    private static volatile FragmentEventsCacheHandler fragmentCacheDispatcher;
    private static volatile FragmentSpansHandler fragmentHandler;
    private static volatile FragmentCollector fragmentCollector;
    private static volatile FragmentCallback fragmentCallback;
    private static volatile FeatureSessionDataController featureSessionDataController;

    /**
     * Stays null while no context is available; getPowerManagement retries on each call until one
     * is.
     */
    private static PowerManagementHelper powerManagementHelper;

    private static PowerSaveModeMonitor powerSaveMonitor;

    /**
     * Built once by getExternalNetworkTraceFactory; unlike getWebViewTraceFactory, which returns a
     * new lambda on each call.
     */
    private static volatile ParameterizedFactory externalNetworkTraceFactory;

    /**
     * Can remain null if the core settings or preference store are missing when first asked; the
     * getter keeps retrying in that case.
     */
    private static volatile TraceConfigurations webViewTraceConfiguration;

    /**
     * Volatile weak reference: the double check tests the referent rather than the field, so a
     * collected handler is rebuilt under the lock.
     */
    private static volatile WeakReference<WebViewCacheHandler> webViewTraceHandlerRef;

    private static volatile WeakReference<WebViewTraceSaver> webViewTraceEventHandlerRef;

    /**
     * Held strongly, although the saver it uses is only weakly cached and looked up through a
     * method reference each time.
     */
    private static volatile WebViewTraceManager webViewTraceManager;

    private static volatile WeakReference<WebViewSizeEventResolver> webViewUtilRef;

    private static volatile AppStateDispatcher appStateDispatcher;

    /**
     * Created once without arguments; getAPMSessionLazyDataProvider returns this same instance.
     */
    private static volatile SessionDataReadinessProvider sessionDataReadiness;

    /**
     * Weakly held, so the handler can be collected and replaced with a new
     * SessionDataReadinessHandlerImpl when no caller keeps it.
     */
    private static volatile WeakReference<SessionDataReadinessHandler> sessionDataReadinessRef;

    public static void setContext(Context context) {
        // Stored without a null check. Passing null makes getContext fall back to the SDK context
        // again, or to null if the SDK is not built.
        applicationContext = context;
    }

    /**
     * Prefers the context set through setContext. Falls back to the Belmetor application context only
     * once the SDK is built, otherwise null. Getters in this class treat a null context as not
     * ready and return null.
     */
    public static synchronized Context getContext() {
        if (applicationContext != null) {
            return applicationContext;
        } else if (Belmetor.isBuilt()) {
            return Belmetor.getApplicationContext();
        } else {
            return null;
        }
    }

    /**
     * Returns a logger facade wrapping the internal logger.
     *
     * @return a not null instance of {@link ApmFacade}
     */
    public static ApmFacade getBelmetorLogger() {
        // Each call wraps a new InternalApmLogger; neither the facade nor the logger is cached.
        return new ApmFacade(getInternalLogger());
    }

    /**
     * Returns the internal logger, also wrapped by {@link ApmFacade}.
     *
     * @return a not null instance of {@link InternalApmLogger}
     */
    public static InternalApmLogger getInternalLogger() {
        // A new logger per call, built over the shared core settings; asking for a logger
        // therefore creates the core configuration if it does not exist yet.
        return new InternalApmLogger(getCoreConfiguration());
    }

    public static synchronized SharedPreferences getSharedPreferences() {
        // Delegates to ApmPreferences. The store factories below check the result for null before
        // using it.
        return ApmPreferences.getPreferences();
    }

    public static PluginManager getPluginManager() {
        return PluginManager.INSTANCE;
    }

    public static synchronized ConfigurationsManager getConfigurationManager() {
        if (configurationManager == null) {
            // Needs the core settings, the network-interception configuration, two new dependency
            // providers and a facade logger. The network-interception configuration may be null at
            // this point if no preferences exist yet; it is passed on as is and not refreshed
            // later.
            configurationManager = new ConfigurationsManagerImpl(getCoreConfiguration(), getNetworkInterceptionConfiguration(), createConfigurationsStateProvider(), createConfigurationFallbackProvider(), getBelmetorLogger());
        }

        return configurationManager;
    }

    /**
     * Returns the shared instance of config manageable objects
     *
     * @return a not null instance of {@link ApmSettings} configurations.
     */
    public static ApmSettings getCoreConfiguration() {
        // Returns the same lazily created ApmSettingsImpl as getFeatureConfiguration, through
        // getCoreConfigurationInstance.
        return getCoreConfigurationInstance();
    }

    /**
     * Returns the shared instance of config manageable objects
     *
     * @return a not null instance of {@link StateController} configurations.
     */
    public static StateController getFeatureConfiguration() {
        return getCoreConfigurationInstance();
    }

    private static synchronized ApmSettingsImpl getCoreConfigurationInstance() {
        if (coreConfiguration == null) {
            // Built from the limit constraint applier and the network-interception configuration
            // provider, both taken from the core and external locators. Because it is never reset,
            // every later caller shares this one settings object.
            coreConfiguration = new ApmSettingsImpl(getLimitConstraintApplier(), getNetworkInterceptionConfigurationProvider());
        }

        return coreConfiguration;
    }

    public static LimitConstraintApplier getLimitConstraintApplier() {
        // Not cached here; each call asks CoreServiceLocator.
        return CoreServiceLocator.getLimitConstraintApplier();
    }

    public static synchronized DatabaseManager getDatabaseManager() {
        // Rebuilds when no reference was ever stored or when the referent has been collected.
        if (cachedDatabaseManager == null || cachedDatabaseManager.get() == null) {
            // Without a context no manager is requested and nothing is cached, so a later call
            // retries once a context is available.
            if (getContext() != null) {
                try {
                    // If getInstance throws, the message is logged through a new internal logger
                    // and null is returned. The cache keeps its previous state, so the next call
                    // tries again.
                    cachedDatabaseManager = new WeakReference<>(DatabaseManager.getInstance());
                } catch (Exception e) {
                    getInternalLogger().logError("Error while getting database manager: " + e.getMessage());
                    return null;
                }
            } else {
                return null;
            }
        }
        return cachedDatabaseManager.get();
    }

    /**
     * Creates a {@link NetworkManager} used to handle network requests for APM.
     *
     * @return a brand-new, not null instance of Network manager.
     */
    public static NetworkManager createNetworkManager() {
        return new NetworkManager();
    }

    /**
     * Returns the same pool for a name on every call until resetCaches drops the map. For example,
     * two calls with "x" share one executor, while "y" gets a second, separate pool.
     */
    public static synchronized Executor getNamedExecutor(String name) {
        if (namedExecutors == null) {
            namedExecutors = new ConcurrentHashMap<>();
        }

        // The cast holds because only this method inserts into the map, and it inserts
        // ThreadPoolExecutor values only.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) namedExecutors.get(name);

        if (executor == null) {
            // One core thread, one maximum thread and an unbounded LinkedBlockingQueue mean tasks
            // posted under the same name run one at a time in the order they were submitted. The
            // thread factory receives the key and Thread.MAX_PRIORITY.
            executor = new ThreadPoolExecutor(
                    1,
                    1,
                    30,
                    TimeUnit.MINUTES,
                    new LinkedBlockingQueue<>(),
                    new PriorityThreadFactory(name, Thread.MAX_PRIORITY));
            // The idle thread ends after 30 minutes, so a pool dropped by resetCaches leaves none.
            executor.allowCoreThreadTimeOut(true);

            namedExecutors.put(name, executor);
            return executor;
        } else {
            return executor;
        }
    }

    public static synchronized void resetCaches() {
        // Setting the map to null forgets the pools without shutting them down, so tasks already
        // queued still run. Only these seven fields are cleared; the session handler, settings,
        // configuration manager and other singletons keep their instances.
        namedExecutors = null;
        syncHandler = null;
        appLaunchHandler = null;
        appLaunchCacheHandler = null;
        uiTraceCacheHandler = null;
        customUiTraceHandler = null;
        uiTraceCache = null;
    }

    public static synchronized SyncController getSyncHandler() {
        if (syncHandler == null) {
            // Created lazily under the class lock and rebuilt after resetCaches clears it.
            syncHandler = new SyncControllerImpl();
        }

        return syncHandler;
    }

    public static synchronized AppLaunchHandler getAppLaunchHandler() {
        if (appLaunchHandler == null) {
            // Same pattern: lazily created, and rebuilt only after resetCaches.
            appLaunchHandler = new AppLaunchHandlerImpl();
        }

        return appLaunchHandler;
    }

    public static synchronized AppLaunchCacheHandler getAppLaunchCacheHandler() {
        if (appLaunchCacheHandler == null) {
            // Same pattern: lazily created, and cleared by resetCaches.
            appLaunchCacheHandler = new AppLaunchCacheHandlerImpl();
        }

        return appLaunchCacheHandler;
    }

    public static AppLaunchMapper createAppLaunchMapper() {
        // New mapper on every call; nothing is cached.
        return new AppLaunchMapperImpl();
    }

    public static ConfigurationFactory createConfigurationFactory() {
        return new ConfigurationFactoryImpl();
    }

    public static NetworkLogHandler createNetworkLogHandler() {
        return new NetworkLogHandlerImpl();
    }

    public static NetworkLogCacheHandler createNetworkLogCacheHandler() {
        // Each call builds a new cache handler over its own new NetworkLogCacheProvider.
        return new NetworkLogCacheHandlerImpl(new NetworkLogCacheProvider());
    }

    public static NetworkLogDbHandler getNetworkLogCacheHandler() {
        // Builds a new NetworkLogDbHandlerImpl on every call, over a provider separate from the
        // one in createNetworkLogCacheHandler.
        return new NetworkLogDbHandlerImpl(new NetworkLogCacheProvider());
    }

    public static NetworkLogMapper createNetworkLogMapper() {
        return new NetworkLogMapperImpl();
    }

    public static ExceptionHandler createExceptionHandler() {
        // Failures caught by this handler are reported through a LoggerPenalty that wraps a new
        // internal logger.
        return new ExceptionHandler()
                .withPenalty(new LoggerPenalty(getInternalLogger()));
    }

    public static synchronized SessionHandler getSessionHandler() {
        if (sessionHandler != null) {
            // Once built, the session handler survives resetCaches, so its cache manager and
            // exception handler live for the process.
            return sessionHandler;
        }

        // The cache manager and the session handler receive the same exception handler and logger
        // instances, so both report through one path.
        ExceptionHandler exceptionHandler = createExceptionHandler();
        InternalApmLogger logger = getInternalLogger();
        SessionCacheManager cacheHandler = new SessionCacheManager(exceptionHandler, logger);

        // The same ApmSettingsImpl is passed twice, once as ApmSettings and once as
        // StateController.
        return sessionHandler = new SessionHandlerImpl(
                getCoreConfiguration(),
                getFeatureConfiguration(),
                cacheHandler,
                exceptionHandler,
                logger
        );
    }

    public static synchronized AppLifecycleMonitor getAppLifecycleMonitor(Context context, boolean isAfterInit) {
        if (appLifecycleMonitor == null) {
            // The application is resolved lazily through a supplier that captures the first
            // caller's context, and the new monitor gets its own new LifecycleListenerImpl.
            appLifecycleMonitor = new AppLifecycleMonitorImpl(() -> ContextUtils.getApplication(context), isAfterInit, createLifecycleListener());
        }

        return appLifecycleMonitor;
    }

    public static synchronized LifecycleListener createLifecycleListener() {
        return new LifecycleListenerImpl();
    }

    public static synchronized AppLifecycleMonitor getCachedAppLifecycleMonitor() {
        // Returns null until getAppLifecycleMonitor has run at least once.
        return appLifecycleMonitor;
    }

    public static synchronized UiTraceCacheManager getUiTraceCacheHandler() {
        if (uiTraceCacheHandler == null) {
            uiTraceCacheHandler = new UiTraceCacheManagerImpl();
        }

        return uiTraceCacheHandler;
    }

    public static synchronized UiTraceCacheHandler getUiTraceCache() {
        // Reused until resetCaches clears it, then rebuilt on the next call.
        if (uiTraceCache != null) {
            return uiTraceCache;
        } else {
            uiTraceCache = new UiTraceCacheHandlerImpl();
            return uiTraceCache;
        }
    }

    public static DeviceInfoProvider createDeviceStateProvider() {
        // New DeviceInfoProviderImpl on every call; getDeviceStateProvider delegates here.
        return new DeviceInfoProviderImpl();
    }

    public static synchronized PowerManagementHelper getPowerManagement() {
        if (powerManagementHelper == null) {
            // A context must exist first; until then the field stays null and each call retries.
            Context context = getContext();
            if (context != null) {
                powerManagementHelper = new PowerManagementHelper(context);
            }
        }
        return powerManagementHelper;
    }

    public static synchronized PowerSaveModeMonitor getPowerSaveMonitor() {
        if (powerSaveMonitor == null) {
            // Same gating as getPowerManagement: no context means null now and another attempt on
            // the next call.
            Context context = getContext();
            if (context != null) {
                powerSaveMonitor = new PowerSaveModeMonitor(context);
            }
        }
        return powerSaveMonitor;
    }

    public static UiLoadingHandler createUiLoadingHandler() {
        // API level 29 (Q) and above get ModernUiLoadingHandler, older devices
        // LegacyUiLoadingHandler. For example, SDK_INT 28 picks the legacy handler and SDK_INT 30
        // the modern one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                new ModernUiLoadingHandler() :
                new LegacyUiLoadingHandler();
    }

    public static UiLoadingMetricHandler createUiLoadingTracker() {
        // A new handler per tracker, chosen by OS version, paired with a new internal logger.
        UiLoadingHandler handler = createUiLoadingHandler();
        return new UiLoadingMetricHandlerImpl(handler, getInternalLogger());
    }

    public static UiLoadingMapper createUiLoadingMapper() {
        return new UiLoadingMapperImpl();
    }

    public static ScreenRenderingMapper createScreenRenderingMapper() {
        return new ScreenRenderingJsonMapper();
    }

    public static synchronized SessionCacheHandler getCachedSessionHandler() {
        // Rebuilt whenever the weak referent is gone. The local variable keeps the new handler
        // strongly reachable until it is returned, so the caller never receives a collected
        // object.
        if (cachedSessionHandler == null || cachedSessionHandler.get() == null) {
            SessionCacheHandler handler = new SessionCacheHandlerImpl();
            cachedSessionHandler = new WeakReference<>(handler);
            return handler;
        }

        return cachedSessionHandler.get();
    }

    public static synchronized SessionsMapper getSessionsMapper() {
        if (cachedSessionsMapper != null && cachedSessionsMapper.get() != null) {
            return cachedSessionsMapper.get();
        }

        // The mapper gets a new SessionFillersProvider from createSessionStateProvider; only the
        // mapper itself is weakly cached.
        SessionsMapperImpl mapper = new SessionsMapperImpl(createSessionStateProvider());
        cachedSessionsMapper = new WeakReference<>(mapper);

        return mapper;
    }

    public static synchronized NetworkHandler getNetworkHandler() {
        if (cachedNetworkHandler != null && cachedNetworkHandler.get() != null) {
            return cachedNetworkHandler.get();
        }

        // Returned straight from the local variable rather than through the reference, so the new
        // handler cannot be collected before the caller holds it.
        NetworkHandlerImpl handler = new NetworkHandlerImpl();
        cachedNetworkHandler = new WeakReference<>(handler);

        return handler;
    }

    public static synchronized UiTraceMapper getUiTraceMapper() {
        if (cachedUiTraceMapper != null && cachedUiTraceMapper.get() != null) {
            return cachedUiTraceMapper.get();
        }

        // Combines a new UI loading mapper, a new screen rendering JSON mapper and a new web view
        // trace JSON mapper; a rebuild after collection creates all three again.
        UiTraceMapperImpl mapper = new UiTraceMapperImpl(
                createUiLoadingMapper(),
                createScreenRenderingMapper(),
                new WebViewTraceJsonMapper()
        );

        cachedUiTraceMapper = new WeakReference<>(mapper);

        return mapper;
    }

    public static SessionFeatureMapper createSessionMapper() {
        // Wraps the weakly cached UiTraceMapper, which is rebuilt first if it has been collected.
        return new UiTraceSessionMapper(getUiTraceMapper());
    }

    public static DebugUtils createDebugUtils() {
        // getContext may return null here; it is passed through unchanged.
        return new DebugUtilsImpl(getContext());
    }

    public static String getAppToken() {
        return SettingsManager.getInstance().getAppToken();
    }

    public static NetworkLogRecorder createNetworkLogRecorder() {
        // Combines two new cache handlers, each over its own NetworkLogCacheProvider, with the
        // shared settings and the weakly cached session handler.
        return new NetworkLogRecorderImpl(
                createNetworkLogCacheHandler(),
                getNetworkLogCacheHandler(),
                getCoreConfiguration(),
                getCachedSessionHandler()
        );
    }

    public static synchronized SessionStateHandler getSessionStateHandler() {
        if (sessionStateHandler != null) {
            return sessionStateHandler;
        }

        // Created once and never cleared by resetCaches.
        sessionStateHandler = new SessionStateHandlerImpl();

        return sessionStateHandler;
    }

    public static synchronized CustomUiTraceHandler getCustomUiTraceHandler() {
        // Returns the same object as getActivityCallbacks, or null while the power management
        // instances cannot be built.
        return getOrCreateCustomUiTraceHandler();
    }

    public static synchronized ActivityCallbacksHandler getActivityCallbacks() {
        return getOrCreateCustomUiTraceHandler();
    }

    private static CustomUiTraceHandlerImpl getOrCreateCustomUiTraceHandler() {
        if (customUiTraceHandler == null) {
            PowerManagementHelper powerManagementHelper = getPowerManagement();
            PowerSaveModeMonitor powerManagementMonitor = getPowerSaveMonitor();
            // Without both power management instances the handler can't be created
            if (powerManagementHelper != null && powerManagementMonitor != null) {
                // Besides the two power management instances, the handler takes a new device info
                // provider, the shared settings, a new logger and the screen rendering repository
                // and save strategy from ScreenRenderingDi.
                customUiTraceHandler = new CustomUiTraceHandlerImpl(
                        powerManagementHelper,
                        powerManagementMonitor,
                        createDeviceStateProvider(),
                        getCoreConfiguration(),
                        getInternalLogger(),
                        ScreenRenderingDi.getScreenRenderingRepository(),
                        ScreenRenderingDi.getScreenRenderingSaveStrategy()
                );
            }
        }

        // When either power management instance was missing, the field stays null, so both public
        // getters return null now and retry on their next call.
        return customUiTraceHandler;
    }

    public static OnSessionCrashedEventBus getSessionCrashedEventBus() {
        // Delegates to the event bus singleton; nothing is cached here.
        return OnSessionCrashedEventBus.getInstance();
    }

    public static synchronized Executor getSyncExecutor() {
        // Delegates to PoolProvider; the lock adds no state of its own here.
        return PoolProvider.getSyncExecutor();
    }

    public static Executor getBackgroundExecutor() {
        return PoolProvider.getInstance().getBackgroundExecutor();
    }

    public static synchronized Executor getSingleThreadExecutor(final String name) {
        // The name is handed to PoolProvider, which decides how executors are reused.
        return PoolProvider.getSingleThreadExecutor(name);
    }

    public static synchronized AttributesHandler getAttributesHandler() {
        if (attributesHandler != null) {
            return attributesHandler;
        }

        // Created once under the class lock and kept for the process.
        attributesHandler = new AttributesHandlerImpl();

        return attributesHandler;
    }

    public static synchronized AppLifecycleHandler getAppLifecycleHandler(Context context, boolean isAfterInit) {
        if (appLifecycleHandler == null) {
            // As with the monitor, the first caller's context and isAfterInit are kept and later
            // arguments are ignored.
            appLifecycleHandler = new AppLifecycleHandler(context, isAfterInit);
        }

        return appLifecycleHandler;
    }

    public static synchronized ActivityLifecycleListener getActivityLifecycleListener() {
        if (activityLifecycleListener == null) {
            // Created once; later calls return the same listener.
            activityLifecycleListener = new ActivityLifecycleListener();
        }
        return activityLifecycleListener;
    }

    public static FragmentSpanMapper createFragmentSpanMapper() {
        return new FragmentSpanMapperImpl();
    }

    public static FragmentCacheHandler getFragmentCache() {
        // First check without the lock so that later calls avoid synchronizing once the cache
        // exists.
        if (fragmentCache == null) {
            synchronized (ApmServiceLocator.class) {
                if (fragmentCache == null) {
                    // createFragmentCache returns null when no database manager is available; the
                    // field then stays null and the next call repeats the attempt.
                    fragmentCache = createFragmentCache();
                }
            }
        }
        return fragmentCache;
    }

    private static FragmentCacheHandlerImpl createFragmentCache() {
        // The database manager is the only piece checked here; it is null while there is no
        // context or when getInstance fails.
        DatabaseManager db = getDatabaseManager();
        if (db == null) {
            return null;
        }
        // The cache also receives a new internal logger and the app launch ID provider singleton.
        return new FragmentCacheHandlerImpl(
                getInternalLogger(),
                db,
                getAppLaunchIdProvider()
        );
    }

    public static FragmentEventsCacheHandler getFragmentCacheDispatcher() {
        if (fragmentCacheDispatcher == null) {
            synchronized (ApmServiceLocator.class) {
                if (fragmentCacheDispatcher == null) {
                    fragmentCacheDispatcher = new FragmentEventsCacheHandlerImpl();
                }
            }
        }
        return fragmentCacheDispatcher;
    }

    public static FragmentSpansHandler getFragmentHandler() {
        if (fragmentHandler == null) {
            synchronized (ApmServiceLocator.class) {
                if (fragmentHandler == null) {
                    // createFragmentHandler calls getFragmentCache, which may take the class lock
                    // again from inside this block; Java monitors are reentrant, so the nested
                    // lock does not block.
                    fragmentHandler = createFragmentHandler();
                }
            }
        }
        return fragmentHandler;
    }

    private static FragmentSpansHandler createFragmentHandler() {
        FragmentCacheHandler cache = getFragmentCache();
        SessionCacheHandler sessionsCache = getCachedSessionHandler();

        // Without a fragment cache or session cache the handler is not built; the field stays null
        // and later calls retry.
        if (cache == null || sessionsCache == null) {
            return null;
        }

        // Combines the fragment cache, the fragment events dispatcher, the session cache, the
        // shared settings and a new logger.
        return new FragmentSpansHandlerImpl(
                cache,
                getFragmentCacheDispatcher(),
                sessionsCache,
                getCoreConfiguration(),
                getInternalLogger()
        );
    }

    public static FeatureSessionDataController getFeatureSessionDataController() {
        if (featureSessionDataController == null) {
            synchronized (ApmServiceLocator.class) {
                if (featureSessionDataController == null) {
                    // The controller is built around a new SessionDescriptorsProvider from
                    // createSessionDataProvider.
                    featureSessionDataController = new ApmSessionDataController(
                            createSessionDataProvider()
                    );
                }
            }
        }
        return featureSessionDataController;
    }

    public static FragmentCollector getFragmentCollector() {
        if (fragmentCollector == null) {
            synchronized (ApmServiceLocator.class) {
                if (fragmentCollector == null) {
                    fragmentCollector = createFragmentCollector();
                }
            }
        }
        return fragmentCollector;
    }

    private static FragmentCollector createFragmentCollector() {
        // The provider goes both to getFragmentCallback and to the collector. The callback uses it
        // only if no callback exists yet; otherwise the cached callback keeps the provider it was
        // first built with.
        FragmentDependencyProvider dependencyProvider = new FragmentDependencyProvider();
        // Each collector gets a new named executor from getFragmentEventExecutor, together with
        // the shared settings and a new logger.
        return new FragmentCollectorImpl(
                getCoreConfiguration(),
                getFragmentCallback(dependencyProvider),
                dependencyProvider,
                getFragmentEventExecutor(),
                getInternalLogger()
        );
    }

    /**
     * dependencyProvider is used only on the first call that builds the callback and ignored
     * afterwards.
     */
    public static FragmentCallback getFragmentCallback(DependencyProvider dependencyProvider) {
        if (fragmentCallback == null) {
            synchronized (ApmServiceLocator.class) {
                if (fragmentCallback == null) {
                    fragmentCallback = new FragmentCallbackImpl(
                            dependencyProvider,
                            getSessionHandler()
                    );
                }
            }
        }
        return fragmentCallback;
    }

    public static PropertyFactory createConfigurationStore() {
        // Returns a SharedPreferencesPropertyFactory over the preferences, or null when they are
        // not available.
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            return new SharedPreferencesPropertyFactory(preferences);
        }

        return null;
    }

    public static PropertyFactory createPreferenceProvider() {
        // Same input as createConfigurationStore but wraps it in PersistedPropertyFactory;
        // createConfigurationStoreImpl returns this variant.
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            return new PersistedPropertyFactory(preferences);
        }

        return null;
    }

    public static synchronized NetworkInterceptionConfigurations getNetworkInterceptionConfiguration() {
        if (networkInterceptionConfiguration == null) {

            // Core settings are built here if needed; the store is checked, and nothing is cached
            // while it is missing.
            ApmSettings coreConfigurations = getCoreConfiguration();
            PropertyFactory store = createConfigurationStore();

            if (store != null && coreConfigurations != null) {
                // The configuration combines the shared settings, the preference-backed store and
                // a new NetworkInterceptionSettingsProvider.
                networkInterceptionConfiguration = new NetworkInterceptionConfigurationsImpl(coreConfigurations, store, new NetworkInterceptionSettingsProvider());
            }
        }

        return networkInterceptionConfiguration;
    }

    public static NetworkInterceptionHelper createNetworkInterceptionHelper() {
        // New helper on every call; nothing is cached.
        return new NetworkInterceptionHelper();
    }

    public static Mapper createMapper() {
        // New NetworkInterceptionMapper on every call.
        return new NetworkInterceptionMapper();
    }

    /**
     * Creates a new sanitizer instance for the given type.
     *
     * @param type the sanitizer type
     */
    public static Sanitizer createSanitizer(int type) {
        // A new provider, configuration and factory are built for each call, and the type selects
        // which sanitizer is returned from them.
        return new SanitizerProvider(
                createSanitizerConfiguration(),
                createSanitizerFactory()
        ).getSanitizer(type);
    }

    private static SanitizerConfiguration createSanitizerConfiguration() {
        // getNetworkInterceptionConfiguration may return null when no preferences exist; that
        // value is passed on as is, together with the domain provider singleton.
        return new SanitizerConfiguration(
                getNetworkInterceptionConfiguration(),
                IBGDomainProvider.INSTANCE
        );
    }

    private static SanitizerFactory createSanitizerFactory() {
        // The factory shares the network log store singleton and the core settings, and gets a new
        // mapper and a new logger.
        return new SanitizerFactory(
                createMapper(),
                getCoreConfiguration(),
                getNetworkRepository(),
                getInternalLogger()
        );
    }

    public static synchronized NetworkLogStore getNetworkRepository() {
        if (networkRepository == null) {
            // The store receives the manual sanitizer listener provider from the external network
            // interception locator once, at creation.
            networkRepository = new NetworkLogStoreImpl(
                    NetworkInterceptionExternalServiceLocator.getManualSanitizerListenerProvider()
            );
        }

        return networkRepository;
    }

    public static void postIoTask(Runnable runnable) {
        // Every runnable goes to PoolProvider under the one fixed key, so all network log IO tasks
        // from this method share that key.
        PoolProvider.postOrderedIOTask("network_log_thread_executor", runnable);
    }

    public static DependencyProvider createSessionStateProvider() {
        // Each of these provider methods returns a new instance on every call.
        return new SessionFillersProvider();
    }

    public static DependencyProvider createConfigurationsStateProvider() {
        return new ConfigurationsProvider();
    }

    public static DependencyProvider createConfigurationFallbackProvider() {
        return new ConfigurationFallbackProvider();
    }

    public static DependencyProvider createSessionDataProvider() {
        return new SessionDescriptorsProvider();
    }

    public static Class getSelfClass() {
        // This class object is also the monitor behind every synchronized method and block here.
        return ApmServiceLocator.class;
    }

    // The names the feature locators call, for the getters above.
    public static Class getServiceLocatorLock() { return getSelfClass(); }
    /**
     * Each alias below only forwards to the getter it names, so it caches exactly what that getter
     * caches.
     */
    public static InternalApmLogger getApmLogger() { return getInternalLogger(); }
    public static ApmSettings getApmConfigurationProvider() { return getCoreConfiguration(); }
    /**
     * Returns the weakly cached session handler, typed as SessionMetaDataCacheHandler.
     */
    public static SessionMetaDataCacheHandler getSessionMetaDataHandler() { return getCachedSessionHandler(); }
    /**
     * Returns the PersistedPropertyFactory variant, not the SharedPreferencesPropertyFactory from
     * createConfigurationStore.
     */
    public static PropertyFactory createConfigurationStoreImpl() { return createPreferenceProvider(); }
    public static SessionDataReadinessProvider getAPMSessionLazyDataProvider() { return getSessionDataReadiness(); }
    public static AppStateDispatcher getAppStateEventDispatcher() { return getAppStateDispatcher(); }
    /**
     * Despite the get prefix, this and getUiLoadingMetricHandler build a new object on every call.
     */
    public static DeviceInfoProvider getDeviceStateProvider() { return createDeviceStateProvider(); }
    public static UiLoadingMetricHandler getUiLoadingMetricHandler() { return createUiLoadingTracker(); }
    /**
     * Returns a new lambda each call; see getWebViewTraceFactory.
     */
    public static ParameterizedFactory getWebViewTraceEventListenerFactory() { return getWebViewTraceFactory(); }

    public static ParameterizedFactory getExternalNetworkTraceFactory() {
        if (externalNetworkTraceFactory == null) {
            synchronized (ApmServiceLocator.class) {
                if (externalNetworkTraceFactory == null) {
                    // The factory is built with the shared settings and a headers generator made
                    // from new trace ID and span ID generators.
                    externalNetworkTraceFactory = new ExternalNetworkTraceFactory(
                            getCoreConfiguration(),
                            new ExternalTraceHeadersGenerator(new TraceIdGenerator(), new SpanIdGenerator())
                    );
                }
            }
        }
        return externalNetworkTraceFactory;
    }

    public static TraceConfigurations getWebViewTraceConfiguration() {
        // Returns without locking once the configuration exists.
        if (webViewTraceConfiguration != null) return webViewTraceConfiguration;
        synchronized (ApmServiceLocator.class) {
            if (webViewTraceConfiguration != null) return webViewTraceConfiguration;
            // Assigns and returns in one step; when the builder returns null, the field stays null
            // and the next call builds again.
            return webViewTraceConfiguration = createWebViewTraceConfiguration();
        }
    }

    private static TraceConfigurations createWebViewTraceConfiguration() {
        ApmSettings coreConfiguration = getCoreConfiguration();
        PropertyFactory configurationStore = createConfigurationStore();
        // The limit applier is fetched before the null check, although only the store and settings
        // decide whether null is returned.
        LimitConstraintApplier limitConstraintApplier = getLimitConstraintApplier();
        if (configurationStore == null || coreConfiguration == null) return null;
        // The store also takes the external web view configurations provider from
        // ExternalWebViewServiceLocator.
        return new WebViewTraceConfigStore(coreConfiguration, limitConstraintApplier, configurationStore, ExternalWebViewServiceLocator.INSTANCE.getExternalWebViewConfigurationsProvider());
    }

    public static ConfigurationParser createWebViewTraceConfigurationProvider() {
        TraceConfigurations traceConfigurations = getWebViewTraceConfiguration();
        // No parser is built while the web view trace configuration is unavailable.
        if (traceConfigurations == null) return null;
        return new WebViewTraceConfigParser(traceConfigurations);
    }

    public static WebViewCacheHandler getWebViewTraceHandler() {
        // Tests the referent rather than the field, so a handler collected by the garbage
        // collector is rebuilt under the lock.
        if (getReferent(webViewTraceHandlerRef) == null) {
            synchronized (ApmServiceLocator.class) {
                if (getReferent(webViewTraceHandlerRef) == null) {
                    webViewTraceHandlerRef = createWebViewTraceHandlerRef();
                }
            }
        }

        return getReferent(webViewTraceHandlerRef);
    }

    private static WeakReference<WebViewCacheHandler> createWebViewTraceHandlerRef() {
        DatabaseManager databaseManager = getDatabaseManager();
        // Null while there is no database manager; the reference then stays null and the next call
        // retries.
        if (databaseManager == null) return null;
        return new WeakReference<WebViewCacheHandler>(new WebViewCacheHandlerImpl(databaseManager, getInternalLogger()));
    }

    public static WebViewTraceSaver getWebViewTraceEventHandler() {
        if (getReferent(webViewTraceEventHandlerRef) == null) {
            synchronized (ApmServiceLocator.class) {
                if (getReferent(webViewTraceEventHandlerRef) == null) {
                    webViewTraceEventHandlerRef = createWebViewTraceEventHandlerRef();
                }
            }
        }

        return getReferent(webViewTraceEventHandlerRef);
    }

    private static WeakReference<WebViewTraceSaver> createWebViewTraceEventHandlerRef() {
        // getWebViewTraceHandler may lock the class again while getWebViewTraceEventHandler
        // already holds it; the monitor is reentrant, so this does not block.
        WebViewCacheHandler cacheHandler = getWebViewTraceHandler();
        SessionCacheHandler cachedSessionHandler = getCachedSessionHandler();
        TraceConfigurations configurations = getWebViewTraceConfiguration();
        // All three pieces are required; if any is missing, no reference is stored and null is
        // returned.
        if (cacheHandler == null || cachedSessionHandler == null || configurations == null)
            return null;
        // Only this weak reference holds the saver, so it can be collected when no caller keeps
        // it, and the next call builds another one.
        return new WeakReference<WebViewTraceSaver>(new WebViewTraceSaverImpl(
                cacheHandler
                , cachedSessionHandler
                , configurations
                , getInternalLogger()
        ));
    }

    public static WebViewTraceManager getWebViewTraceManager() {
        if (webViewTraceManager == null) {
            synchronized (ApmServiceLocator.class) {
                if (webViewTraceManager == null) {
                    webViewTraceManager = createWebViewTraceManager();
                }
            }
        }

        return webViewTraceManager;
    }

    private static WebViewTraceManager createWebViewTraceManager() {
        TraceConfigurations configurations = getWebViewTraceConfiguration();
        ApmSettings settings = getCoreConfiguration();
        if (configurations == null || settings == null) return null;
        // Passes method references instead of instances, so the saver and logger are looked up
        // each time the manager invokes them rather than fixed at build time; it also gets a new
        // web view executor and the listener registry from CoreServiceLocator.
        return new WebViewTraceManagerImpl(
                configurations
                , settings
                , ApmServiceLocator::getWebViewTraceEventHandler
                , ApmServiceLocator::getInternalLogger
                , createWebViewExecutor()
                , CoreServiceLocator.getWebViewEventListenerRegistry()
        );
    }

    public static Executor createWebViewExecutor() {
        // Each call wraps the shared ordered executor from PoolProvider in a new
        // NamedOrderedExecutor named WebViewExecutor.
        return new NamedOrderedExecutor("WebViewExecutor", PoolProvider.getInstance().getOrderedExecutor());
    }

    private static <T> T getReferent(WeakReference<T> weakReference) {
        // Treats a reference that was never created the same as a collected one, so callers only
        // need one null check.
        if (weakReference == null) return null;
        return weakReference.get();
    }

    public static DependencyProvider getDisplayMetricsProvider() {
        Context context = getContext();
        if (context == null) return null;
        // The lambda captures the context found now and reads display metrics each time it is
        // invoked; null is returned when no context exists.
        return () -> DeviceStateProvider.getDisplayMetrics(context);
    }

    public static WebViewSizeEventResolver getWebViewUtil() {
        // Same referent-based double check as the other weak web view caches.
        if (getReferent(webViewUtilRef) == null) {
            synchronized (ApmServiceLocator.class) {
                if (getReferent(webViewUtilRef) == null) {
                    webViewUtilRef = createWebViewUtilRef();
                }
            }
        }

        return getReferent(webViewUtilRef);
    }

    private static WeakReference<WebViewSizeEventResolver> createWebViewUtilRef() {
        DependencyProvider displayMetricsProvider = getDisplayMetricsProvider();
        TraceConfigurations configurations = getWebViewTraceConfiguration();
        // Needs both a context-backed display metrics provider and the trace configuration;
        // otherwise nothing is stored.
        if (displayMetricsProvider == null || configurations == null) return null;
        return new WeakReference<WebViewSizeEventResolver>(new WebViewSizeEventResolver(
                displayMetricsProvider
                , configurations));
    }

    public static WebViewFlow createWebViewFlowHandler() {
        TraceConfigurations configurations = getWebViewTraceConfiguration();
        // Null while no web view trace configuration exists, which also makes the flow provider
        // yield null.
        if (configurations == null) return null;
        return new ConfigurableWebViewFlow(configurations);
    }

    public static WebViewFlow createWebViewFlowCollector() {
        return new CollectorWebViewFlow();
    }

    public static WebViewFlow createWebViewFlowUpdater() {
        return new UpdaterWebViewFlow();
    }

    public static DependencyProvider createWebViewFlowProvider() {
        // The flows are built only when the provider is invoked, and again on each invocation, so
        // every call gets its own set.
        return () -> {
            WebViewFlow handlerFlow = createWebViewFlowHandler();
            if (handlerFlow == null) return null;
            WebViewFlow updaterFlow = createWebViewFlowUpdater();
            // The list order is handler, collector, updater, and the same updater instance is also
            // handed to WebViewTraceFlow on its own.
            ArrayList<WebViewFlow> flowList = new ArrayList<>();
            flowList.add(handlerFlow);
            flowList.add(createWebViewFlowCollector());
            flowList.add(updaterFlow);
            CompositeWebViewFlow compositeFlow = new CompositeWebViewFlow(flowList);
            return new WebViewTraceFlow(compositeFlow, updaterFlow);
        };
    }

    public static WebViewTraceRepository createWebViewTraceRecorder() {
        TraceConfigurations configurations = getWebViewTraceConfiguration();
        WebViewTraceSaver traceStore = getWebViewTraceEventHandler();
        // Needs both the configuration and the weakly cached saver; otherwise no recorder is
        // created.
        if (configurations == null || traceStore == null) return null;
        // Each recorder gets a new flow provider, a new cache mapper and its own empty HashMap.
        return new WebViewTraceRepositoryImpl(
                configurations
                , traceStore
                , createWebViewFlowProvider()
                , createWebViewModelMapper()
                , new HashMap<>());
    }

    public static Mapper getWebViewModelMapper() {
        // Returns whatever VitalsJsonMapper.create builds; createWebViewModelMapper wraps it in
        // WebViewCacheMapper.
        return VitalsJsonMapper.create();
    }

    public static Mapper createWebViewModelMapper() {
        return new WebViewCacheMapper(getWebViewModelMapper());
    }

    public static WebVitalsBridge createWebViewVitalHandler() {
        return new WebVitalsBridge();
    }

    private static ParameterizedFactory createWebViewTraceFactory(WebViewTraceRepository traceRecorder) {
        // The factory shares the recorder passed in and gets its own new web view executor.
        return new WebViewTraceRecordFactory(traceRecorder, createWebViewExecutor());
    }

    public static WebViewTraceHandler createWebViewTraceSpan(Long appLaunchSpanId) {
        // Below OS version 26 no handler is built and null is returned; for example a device
        // reporting 25 gets null, while 26 continues.
        if (DeviceStateProvider.getOSVersion() < 26) return null;
        WebViewTraceRepository traceRecorder = createWebViewTraceRecorder();
        WebViewSizeEventResolver sizeEventResolver = getWebViewUtil();
        // Null if the recorder or the size resolver is missing, for example when there is no
        // context or configuration.
        if (traceRecorder == null || sizeEventResolver == null) return null;
        // The recorder is shared between the handler and its factory; the handler also gets a
        // separate new web view executor, the main-thread executor and a new URL sanitizer.
        return new WebViewEventHandler(
                appLaunchSpanId
                , traceRecorder
                , sizeEventResolver
                , createWebViewVitalHandler()
                , createWebViewTraceFactory(traceRecorder)
                , createWebViewExecutor()
                , PoolProvider.getInstance().getMainThreadExecutor()
                , createWebViewTraceUtil()
        );
    }

    private static WebViewUrlSanitizer createWebViewTraceUtil() {
        return new WebViewUrlSanitizerImpl();
    }

    public static ParameterizedFactory getWebViewTraceFactory() {
        // Each application builds a new handler through createWebViewTraceSpan; the argument must
        // be a Long or null, otherwise the cast throws ClassCastException.
        return appLaunchSpanId -> createWebViewTraceSpan((Long) appLaunchSpanId);
    }

    public static SpanIDProvider getAppLaunchIdProvider() {
        return AppLaunchIDProvider.INSTANCE;
    }

    public static Executor createNamedExecutor(String name) {
        // New wrapper on every call around the shared ordered executor from PoolProvider, labelled
        // with the given name.
        return new NamedOrderedExecutor(name, PoolProvider.getInstance().getOrderedExecutor());
    }

    public static AppStateDispatcher getAppStateDispatcher() {
        if (appStateDispatcher == null) {
            synchronized (ApmServiceLocator.class) {
                if (appStateDispatcher == null) {
                    // The dispatcher gets its own named executor, created once together with it.
                    Executor executor = createNamedExecutor("app_state_dispatcher_executor");
                    appStateDispatcher = new AppStateDispatcher(executor);
                }
            }
        }
        return appStateDispatcher;
    }

    public static SessionDataReadinessProvider getSessionDataReadiness() {
        if (sessionDataReadiness == null) {
            synchronized (ApmServiceLocator.class) {
                if (sessionDataReadiness == null) {
                    // Created once and shared with getAPMSessionLazyDataProvider.
                    sessionDataReadiness = new SessionDataReadinessProvider();
                }
            }
        }
        return sessionDataReadiness;
    }

    public static SessionDataReadinessHandler getSessionDataReadinessHandler() {
        // Reads the referent once into a local, so a handler that is found stays strongly held
        // while it is returned.
        SessionDataReadinessHandler handler = getReferent(sessionDataReadinessRef);
        if (handler == null) {
            synchronized (ApmServiceLocator.class) {
                // Re-reads under the lock, since another thread may have stored a handler after
                // the first check.
                handler = getReferent(sessionDataReadinessRef);
                if (handler == null) {
                    handler = new SessionDataReadinessHandlerImpl();
                    // Only the weak reference is stored; the local keeps the new handler alive
                    // until the caller receives it.
                    sessionDataReadinessRef = new WeakReference<>(handler);
                }
            }
        }
        return handler;
    }

    public static DependencyProvider createSessionListener() {
        // New SessionListenerProvider on every call.
        return new SessionListenerProvider();
    }

    public static IBGNetworkInterceptionConfigurationProvider getNetworkInterceptionConfigurationProvider() {
        // Delegates to the external network interception locator; the core settings are built from
        // this provider.
        return NetworkInterceptionExternalServiceLocator.getConfigurationProvider();
    }

    public static Executor getFragmentEventExecutor() {
        // Each call returns a new executor, but only the first FragmentCollector build uses it,
        // because the collector is cached afterwards.
        return createNamedExecutor("FragmentEventDispatcher");
    }
}
