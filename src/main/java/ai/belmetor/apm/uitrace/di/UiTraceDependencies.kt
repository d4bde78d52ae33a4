/*
 * Builds the UI-trace object graph on demand and caches it, working alongside ApmServiceLocator.
 * The repository, the activity-callback dispatcher and the trace manager are held strongly in
 * volatile fields. Each is created once with double-checked locking on the shared service-locator
 * lock. The trace handler and the components factory are held through WeakReferences, so they are
 * rebuilt after being collected. On devices below Jelly Bean there is no manager and activity
 * callbacks are a no-op. Native and CP handlers are built fresh on each call, but they share the
 * single-thread executor and the cached repository.
 */
package ai.belmetor.apm.uitrace.di

import ai.belmetor.apm.di.ApmDependencyProvider
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.uitrace.ModelPowerManagementCallbackFactory
import ai.belmetor.apm.uitrace.UiTraceComponents
import ai.belmetor.apm.uitrace.UiTraceComponentsFactory
import ai.belmetor.apm.uitrace.WebViewTraceHandlerFactory
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityCallbacks
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityCallbacksDispatcher
import ai.belmetor.apm.uitrace.activitycallbacks.ActivityCallbacksNoOp
import ai.belmetor.apm.uitrace.handler.CpUiTraceHandler
import ai.belmetor.apm.uitrace.handler.NativeUiTraceHandler
import ai.belmetor.apm.uitrace.handler.UiTraceEventDispatcher
import ai.belmetor.apm.uitrace.handler.UiTraceHandler
import ai.belmetor.apm.uitrace.handler.UiTraceSessionHandler
import ai.belmetor.apm.uitrace.manager.UiTraceManager
import ai.belmetor.apm.uitrace.manager.UiTraceManagerImpl
import ai.belmetor.apm.uitrace.repo.UiTracesRepository
import ai.belmetor.apm.uitrace.repo.UiTracesRepositoryImpl
import ai.belmetor.apm.screenrendering.di.ScreenRenderingDi
import ai.belmetor.apm.screenrendering.repo.ScreenRenderingRepositoryProvider
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceHandler
import ai.belmetor.library.BuildFieldsProvider
import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import ai.belmetor.library.util.threading.PoolProvider
import android.os.Build
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

internal object UiTraceDependencies {

    /**
     * Volatile lets the unlocked first read in each getter see an instance that is fully
     * published; the field is written only inside the lock.
     */
    @Volatile
    private var traceRepo: UiTracesRepository? = null

    @Volatile
    private var activityCallbacks: ActivityCallbacksDispatcher? = null

    @Volatile
    private var traceManager: UiTraceManager? = null

    /**
     * Held weakly: once the handler is collected, get() returns null and the next getTraceHandler
     * call builds a new one under the lock.
     */
    private var traceHandlerRef: WeakReference<UiTraceHandler>? = null

    private var componentsFactoryRef: WeakReference<ParameterizedFactory<UiTraceComponents?, Long>>? = null

    /**
     * Legacy means the build version is below API 16 (JELLY_BEAN).
     */
    private fun isLegacyDevice() = BuildFieldsProvider.provideBuildVersion() < Build.VERSION_CODES.JELLY_BEAN

    /**
     * Kotlin's default lazy is synchronized, so every caller gets the same executor. Work
     * submitted from the native handler, the CP handler and the manager therefore runs one task at
     * a time.
     */
    private val uiTracesExecutor = lazy {
        PoolProvider.getSingleThreadExecutor("ui-traces-executor")
    }

    /**
     * Double-checked: the fast path reads the volatile field, and the second check inside the lock
     * stops two racing threads from creating two repositories.
     */
    @JvmStatic
    fun getTraceRepo(): UiTracesRepository = traceRepo ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
        traceRepo ?: createTraceRepo().also {
            traceRepo = it
        }
    }

    @JvmStatic
    fun getUiTracesExecutor(): Executor = uiTracesExecutor.value

    /**
     * On legacy devices this returns null and caches nothing, so each later call takes the lock
     * again and again returns null.
     */
    @JvmStatic
    fun getTraceManager(): UiTraceManager? = traceManager ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
        traceManager ?: run {
            val manager = if (isLegacyDevice()) null else createTraceManager()
            if (manager != null) traceManager = manager
            manager
        }
    }

    /**
     * Legacy devices get a new no-op on every call. Other devices get the shared dispatcher, which
     * is the same instance the trace manager receives.
     */
    @JvmStatic
    fun createActivityCallbacks(): ActivityCallbacks =
        if (isLegacyDevice()) {
            ActivityCallbacksNoOp()
        } else {
            getActivityCallbacksDispatcher()
        }

    /**
     * Returns null when no cached session handler exists yet; getTraceHandler then stores nothing
     * and tries again on its next call.
     */
    private fun createTraceHandler(): UiTraceHandler? = ApmServiceLocator.getCachedSessionHandler()?.let { sessionHandler ->
        val cache = ApmServiceLocator.getUiTraceCacheHandler()
        val configProvider = ApmServiceLocator.getApmConfigurationProvider()
        val logger = ApmServiceLocator.getApmLogger()
        UiTraceSessionHandler(cache, sessionHandler, configProvider, logger)
    }

    private fun createUiTraceComponentsFactory() = UiTraceComponentsFactory(
        webViewTraceHandlerFactory = createWebViewTraceFactory(),
        powerManagementCallbackFactory = ModelPowerManagementCallbackFactory()
    )

    /**
     * The web view trace factory is built only when the early current platform value equals 2;
     * otherwise null is passed into the components factory.
     */
    private fun createWebViewTraceFactory() = if (SettingsManager.getInstance().getEarlyCurrentPlatform(
            ApmServiceLocator.getContext()
        ) == 2
    ) {
        WebViewTraceHandlerFactory(
            webViewTraceListenerParametrizedFactory = ApmServiceLocator.getWebViewTraceEventListenerFactory() as ParameterizedFactory<WebViewTraceHandler, Long>,
            webViewConfigurationProvider = WebViewConfigurationProvider(),
            webViewTraceManagerProvider = WebViewTraceManagerProvider()
        )
    } else {
        null
    }

    /**
     * The wrapper handler is built here, so it is created only when the repository is first
     * created, which happens once.
     */
    private fun createTraceRepo() = UiTracesRepositoryImpl(
        handlerProvider = UiTraceHandlerProvider(),
        uiTraceWrapperFactoryProvider = UiTraceComponentsFactoryProvider(),
        logger = ApmServiceLocator.getApmLogger(),
        uiTraceWrapperHandler = createUiTraceWrapperHandler()
    )

    /**
     * This calls getActivityCallbacksDispatcher and getTraceRepo while getTraceManager already holds
     * the lock. That works only because JVM monitors are reentrant for the same thread.
     */
    private fun createTraceManager() = UiTraceManagerImpl(
        callbacks = getActivityCallbacksDispatcher(),
        nativeHandlerProvider = NativeUiTraceHandlerProvider(),
        cpHandlerProvider = CpUiTraceHandlerProvider(),
        lifecycleCallbacksProvider = ActivityLifecycleCallbacksProvider(),
        configProvider = ApmServiceLocator.getApmConfigurationProvider(),
        executor = getUiTracesExecutor(),
        traceRepo = getTraceRepo(),
        internalTrackingDelegate = BelmetorInternalTrackingDelegate.getInstance(),
        deviceStateProvider = ApmServiceLocator.getDeviceStateProvider(),
        settingsManager = SettingsManager.getInstance(),
        logger = ApmServiceLocator.getApmLogger(),
        apmDependencyProvider = ApmDependencyProvider()
    )
    /**
     * The session handler comes from the locator at repository creation time and stays fixed for
     * this dispatcher afterwards.
     */
    private fun createUiTraceWrapperHandler() = UiTraceEventDispatcher(
        batteryLevelChangeBroadcastProvider = BatteryLevelChangeBroadcastProvider(),
        powerSaveModeBroadcastProvider = PowerSaveModeBroadcastProvider(),
        webViewTraceManagerProvider = WebViewTraceManagerProvider(),
        sessionHandler = ApmServiceLocator.getSessionHandler()
    )

    /**
     * Same double-checked scheme over a weak reference. The outer read is unlocked, and the second
     * check under the lock catches a handler stored by another thread.
     */
    fun getTraceHandler(): UiTraceHandler? = traceHandlerRef?.get() ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
        traceHandlerRef?.get() ?: createTraceHandler()?.let { handler ->
            traceHandlerRef = WeakReference(handler)
            handler
        }
    }

    /**
     * Creation never yields null, so this result is non-null even though the return type is
     * nullable.
     */
    fun getUiTraceComponentsFactory(): ParameterizedFactory<UiTraceComponents?, Long>? =
        componentsFactoryRef?.get() ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
            componentsFactoryRef?.get() ?: createUiTraceComponentsFactory().also {
                componentsFactoryRef = WeakReference(it)
            }
        }

    /**
     * Created once under the lock; createTraceManager also reaches this while already holding that
     * lock.
     */
    fun getActivityCallbacksDispatcher(): ActivityCallbacksDispatcher = activityCallbacks ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
        activityCallbacks ?: ActivityCallbacksDispatcher().also {
            activityCallbacks = it
        }
    }

    /**
     * A new handler on every call, wired to the shared executor and repository, so its trace work
     * runs in order with the CP handler's.
     */
    fun createNativeUiTraceHandler(): NativeUiTraceHandler = NativeUiTraceHandler(
        executor = getUiTracesExecutor(),
        repo = getTraceRepo(),
        configurationProvider = ApmServiceLocator.getApmConfigurationProvider(),
        logger = ApmServiceLocator.getApmLogger(),
        deviceStateProvider = ApmServiceLocator.getDeviceStateProvider(),
        screenRenderingRepo = ScreenRenderingRepositoryProvider.getRepository()
    )

    /**
     * Returns null until screen rendering has a session cache; that cache becomes the save
     * strategy for rendering data.
     */
    fun createCpUiTraceHandler() = ScreenRenderingDi.getSessionCache()?.let { sessionCache ->
        CpUiTraceHandler(
            internalTrackingDelegate = BelmetorInternalTrackingDelegate.getInstance(),
            executor = getUiTracesExecutor(),
            configurationProvider = ApmServiceLocator.getApmConfigurationProvider(),
            repo = getTraceRepo(),
            logger = ApmServiceLocator.getApmLogger(),
            deviceStateProvider = ApmServiceLocator.getDeviceStateProvider(),
            screenRenderingRepo = ScreenRenderingRepositoryProvider.getRepository(),
            screenRenderingSaveStrategy = sessionCache
        )
    }
}
