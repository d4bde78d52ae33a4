/*
 * Builds and caches the app-flow components: configuration, event and flow handlers, validators,
 * sanitizers, use cases and the manager. It takes shared services from ApmServiceLocator. Each
 * cached getter uses double-checked locking on the service locator lock: it reads without the lock
 * first, then re-checks and builds inside synchronized. Configuration and the manager are held
 * strongly. The executor, the handlers and the use cases are held through WeakReferences, so after
 * garbage collection the next getter call builds a fresh one. The provider classes below call back
 * into these getters on each invoke. A missing configuration store, database manager or session
 * metadata handler makes the dependent chain return null.
 */
package ai.belmetor.apm.appflow.di

import ai.belmetor.apm.appStateDispacher.AppStateListener
import ai.belmetor.apm.appflow.AppFlowNewSessionListener
import ai.belmetor.apm.appflow.AppFlowReadinessListener
import ai.belmetor.apm.appflow.AppFlowSessionJsonMapper
import ai.belmetor.apm.appflow.AppFlowStateListener
import ai.belmetor.apm.appflow.SessionCacheTrimmer
import ai.belmetor.apm.appflow.configuration.AppFlowConfiguration
import ai.belmetor.apm.appflow.configuration.AppFlowConfigurationParser
import ai.belmetor.apm.appflow.configuration.AppFlowConfigurationStore
import ai.belmetor.apm.appflow.handler.AppFlowHandler
import ai.belmetor.apm.appflow.handler.DefaultAppFlowHandler
import ai.belmetor.apm.appflow.handler.DefaultEventHandler
import ai.belmetor.apm.appflow.handler.EventHandler
import ai.belmetor.apm.appflow.manager.AppFlowManager
import ai.belmetor.apm.appflow.manager.AppFlowManagerContract
import ai.belmetor.apm.appflow.map.FlowAttributeMapper
import ai.belmetor.apm.appflow.map.FlowEntityMapper
import ai.belmetor.apm.appflow.map.FlowMapper
import ai.belmetor.apm.appflow.map.FlowSessionMapper
import ai.belmetor.apm.appflow.usecases.AppFlowUseCase
import ai.belmetor.apm.appflow.usecases.BackgroundUseCase
import ai.belmetor.apm.appflow.usecases.DefaultUseCase
import ai.belmetor.apm.appflow.usecases.EndFlowUseCase
import ai.belmetor.apm.appflow.usecases.ForegroundUseCase
import ai.belmetor.apm.appflow.usecases.GateUseCase
import ai.belmetor.apm.appflow.usecases.SessionUseCase
import ai.belmetor.apm.appflow.usecases.SetAttributeUseCase
import ai.belmetor.apm.appflow.usecases.SimpleUseCase
import ai.belmetor.apm.appflow.usecases.StartFlowUseCase
import ai.belmetor.apm.appflow.validate.AttributeSanitizer
import ai.belmetor.apm.appflow.validate.AttributeValidator
import ai.belmetor.apm.appflow.validate.CompositeValidator
import ai.belmetor.apm.appflow.validate.FlowValidator
import ai.belmetor.apm.appflow.validate.LoggerValidator
import ai.belmetor.apm.appflow.validate.LoggingSanitizer
import ai.belmetor.apm.common.concurrent.ConcurrentNamedExecutor
import ai.belmetor.apm.configuration.ConfigurationListener
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.handler.session.SessionObserver
import ai.belmetor.apm.networking.mapping.sessions.SessionCacheUpdater
import ai.belmetor.apm.networking.mapping.sessions.SessionJsonMapper
import ai.belmetor.apm.sanitization.SanitizationValidator
import ai.belmetor.apm.sanitization.Sanitizer
import ai.belmetor.apm.v3_session_data_readiness.ReadinessListener
import ai.belmetor.apm.v3_session_data_readiness.SessionDataReadinessContract
import ai.belmetor.library.core.eventbus.AppStateEvent
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.util.threading.PoolProvider
import org.json.JSONArray
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

// Lazily builds app flow components under the service locator lock; most are held only weakly.
internal object AppFlowServiceProvider {

    @Volatile
    private var configuration: AppFlowConfiguration? = null

    /**
     * Held strongly like configuration; the manager itself receives providers rather than built
     * components, so holding it does not pin the weakly cached handlers and use cases.
     */
    @Volatile
    private var manager: AppFlowManager? = null

    /**
     * If nothing else references the executor, the collector can clear it, and the next
     * getExecutor call wraps the pool executor again.
     */
    private var executor: WeakReference<ExecutorService>? = null

    private var eventHandler: WeakReference<EventHandler>? = null

    private var flowHandler: WeakReference<AppFlowHandler>? = null

    /**
     * Each use case below is cached separately, so clearing one never forces the others to be
     * rebuilt.
     */
    private var startFlowUseCase: WeakReference<AppFlowUseCase>? = null

    private var endFlowUseCase: WeakReference<AppFlowUseCase>? = null

    private var setAttributeUseCase: WeakReference<AppFlowUseCase>? = null

    private var defaultUseCase: WeakReference<AppFlowUseCase>? = null

    private var simpleUseCase: WeakReference<AppFlowUseCase>? = null

    @Volatile
    private var sessionUseCase: WeakReference<AppFlowUseCase>? = null

    private var backgroundUseCase: WeakReference<AppFlowUseCase>? = null

    private var foregroundUseCase: WeakReference<AppFlowUseCase>? = null

    /**
     * Shared by the start-flow, end-flow and set-attribute use cases; it is built with the flow
     * handler of whichever of them asked first.
     */
    private var gateUseCase: WeakReference<AppFlowUseCase>? = null

    /**
     * Used both as the listener of the session use case and through NewSessionHandlerProvider, so
     * both normally get the same instance while it is alive.
     */
    private var readinessHandler: WeakReference<ReadinessListener>? = null

    /**
     * A new parser is built on every read, wrapping the cached configuration; the result is null
     * while the configuration cannot be built.
     */
    val configurationParser: ConfigurationListener?
        get() = getConfiguration()?.let { AppFlowConfigurationParser(it) }

    /**
     * After waiting for the lock, the second read catches a handler that another thread built in
     * the meantime. createFlowHandler calls getConfiguration and getEventHandler, which take the
     * same lock again; JVM monitors are reentrant, so this nesting on one thread does not block.
     */
    fun getFlowHandler(): AppFlowHandler? = flowHandler?.get()
        ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
            // also runs only on a non-null result, so a failed build leaves the cache empty and
            // the next call tries again.
            flowHandler?.get() ?: createFlowHandler()?.also { flowHandler = WeakReference(it) }
        }

    fun getEventHandler(): EventHandler? = eventHandler?.get()
        ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
            eventHandler?.get() ?: createEventHandler()?.also { eventHandler = WeakReference(it) }
        }

    /**
     * Null results are not stored, so every call retries createConfiguration until the locator can
     * supply a configuration store; after that the unlocked read returns it without locking.
     */
    fun getConfiguration() = configuration ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
        configuration ?: createConfiguration()?.also { configuration = it }
    }

    /**
     * createManager needs only the configuration up front, so the manager can exist before any
     * handler or use case has been built.
     */
    fun getFlowManager() = manager ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
        manager ?: createManager()?.also { manager = it }
    }

    /**
     * Unlike the other getters this never returns null, because createExecutor always yields an
     * executor.
     */
    fun getExecutor(): ExecutorService = executor?.get() ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
        executor?.get() ?: createExecutor().also { executor = WeakReference(it) }
    }

    /**
     * Returns null when the flow handler or the "startFlow" validator cannot be built; that null
     * is not cached.
     */
    fun getStartFlowUseCase(): AppFlowUseCase? = startFlowUseCase?.get() ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
        startFlowUseCase?.get()
            ?: createStartFlowUseCase()?.also { startFlowUseCase = WeakReference(it) }
    }

    fun getEndFlowUseCase(): AppFlowUseCase? = endFlowUseCase?.get() ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
        endFlowUseCase?.get()
            ?: createEndFlowUseCase()?.also { endFlowUseCase = WeakReference(it) }
    }

    fun getSetAttributeUseCase(): AppFlowUseCase? = setAttributeUseCase?.get() ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
        setAttributeUseCase?.get()
            ?: createSetAttributeUseCase()?.also { setAttributeUseCase = WeakReference(it) }
    }

    fun getDefaultUseCase(): AppFlowUseCase? = defaultUseCase?.get() ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
        defaultUseCase?.get()
            ?: createDefaultUseCase()?.also { defaultUseCase = WeakReference(it) }
    }

    fun getSimpleUseCase(): AppFlowUseCase? = simpleUseCase?.get() ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
        simpleUseCase?.get()
            ?: createSimpleUseCase()?.also { simpleUseCase = WeakReference(it) }
    }

    /**
     * This is the use case that NewSessionUseCaseProvider and SessionFlowProvider hand out.
     */
    fun getSessionUseCase(): AppFlowUseCase? = sessionUseCase?.get()
        ?: synchronized(
            ApmServiceLocator.getServiceLocatorLock()
        ) {
            sessionUseCase?.get()
                ?: createSessionUseCase()
                    ?.also { sessionUseCase = WeakReference(it) }
        }

    /**
     * Both this and getSessionDataReadiness return the same cached AppFlowManager typed as
     * different contracts; the code compiles only because the manager implements both.
     */
    fun getAppFlowManager(): AppFlowManagerContract? = getFlowManager()

    fun getSessionDataReadiness(): SessionDataReadinessContract? = getFlowManager()

    fun getBackgroundUseCase(): AppFlowUseCase? = backgroundUseCase?.get()
        ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
            backgroundUseCase?.get()
                ?: createBackgroundUseCase()
                    ?.also { backgroundUseCase = WeakReference(it) }
        }

    fun getForegroundUseCase(): AppFlowUseCase? = foregroundUseCase?.get()
        ?: synchronized(
            ApmServiceLocator.getServiceLocatorLock()
        ) {
            foregroundUseCase?.get()
                ?: createForegroundUseCase()
                    ?.also { foregroundUseCase = WeakReference(it) }
        }

    fun getReadinessHandler(): ReadinessListener? = readinessHandler?.get()
        ?: synchronized(
            ApmServiceLocator.getServiceLocatorLock()
        ) {
            readinessHandler?.get()
                ?: createReadinessHandler()
                    ?.also { readinessHandler = WeakReference(it) }
        }

    /**
     * This getter and the two below are not cached: each call builds a new object, although the
     * parts it wraps come from the caches.
     */
    fun getAppStateListener(): AppStateListener = createAppStateListener()

    fun getSessionMapping(): SessionCacheUpdater? = createSessionMapping()

    fun getSessionMapper(): SessionJsonMapper = createSessionMapper()

    /**
     * The store combines the locator's APM settings and limit applier with the raw configuration
     * store; only the raw store is null-checked.
     */
    private fun createConfiguration(): AppFlowConfiguration? {
        val configurationStore = ApmServiceLocator.createConfigurationStore() ?: return null
        val apmSettings = ApmServiceLocator.getApmConfigurationProvider()
        val limitApplier = ApmServiceLocator.getLimitConstraintApplier()
        return AppFlowConfigurationStore(
            apmSettings,
            limitApplier,
            configurationStore,
        )
    }

    /**
     * The checks run in order: configuration, then event handler, then metadata handler, and the
     * first null ends the build. The session handler, logger and launch-id provider are passed
     * without checks.
     */
    private fun createFlowHandler(): AppFlowHandler? {
        val config = getConfiguration() ?: return null
        val eventHandler = getEventHandler() ?: return null
        val metaDataHandler = ApmServiceLocator.getSessionMetaDataHandler() ?: return null
        val sessionHandler = ApmServiceLocator.getSessionHandler()
        val logger = ApmServiceLocator.getApmLogger()
        val appLaunchIdProvider = ApmServiceLocator.getAppLaunchIdProvider()

        return DefaultAppFlowHandler(
            eventHandler,
            metaDataHandler,
            sessionHandler,
            config,
            logger,
            appLaunchIdProvider,
        )
    }

    /**
     * A database manager is the only requirement; the three mappers are created fresh for each
     * event handler.
     */
    private fun createEventHandler(): EventHandler? {
        val databaseManager = ApmServiceLocator.getDatabaseManager() ?: return null
        val logger = ApmServiceLocator.getApmLogger()
        val mapper = FlowEntityMapper()
        val attributeMapper = FlowAttributeMapper()
        val sessionMapper = FlowSessionMapper()

        return DefaultEventHandler(
            databaseManager,
            logger,
            mapper,
            attributeMapper,
            sessionMapper,
        )
    }

    /**
     * Wraps the orderedExecutor from PoolProvider under the name EXECUTOR_THREAD_NAME; a rebuilt
     * executor wraps the same pool again.
     */
    private fun createExecutor() = ConcurrentNamedExecutor(
        EXECUTOR_THREAD_NAME,
        PoolProvider.getInstance().orderedExecutor,
    )

    /**
     * The action string "startFlow" goes into FlowValidator. Of the flow use cases, only start
     * flow also receives an app-state provider.
     */
    private fun createStartFlowUseCase(): AppFlowUseCase? {
        val flowHandler = getFlowHandler() ?: return null
        // The validator is null only when the configuration is missing, and then no use case is
        // built.
        val validator = createFlowValidator("startFlow") ?: return null
        val logger = ApmServiceLocator.getApmLogger()
        val loggerValidator = createLoggerValidator()
        val sanitizer = createSanitizer()
        val appStateProvider = createAppStateProvider()
        return StartFlowUseCase(
            flowHandler = flowHandler,
            logger = logger,
            validator = validator,
            loggerValidator = loggerValidator,
            sanitizer = sanitizer,
            appStateProvider = appStateProvider,
            gateUseCase = getGateUseCase(flowHandler),
        )
    }

    /**
     * Built the same way as start flow but with action "endFlow" and without an app-state
     * provider.
     */
    private fun createEndFlowUseCase(): AppFlowUseCase? {
        val flowHandler = getFlowHandler() ?: return null
        val validator = createFlowValidator("endFlow") ?: return null
        val logger = ApmServiceLocator.getApmLogger()
        val loggerValidator = createLoggerValidator()
        val sanitizer = createSanitizer()
        return EndFlowUseCase(
            flowHandler = flowHandler,
            logger = logger,
            validator = validator,
            loggerValidator = loggerValidator,
            sanitizer = sanitizer,
            gateUseCase = getGateUseCase(flowHandler),
        )
    }

    /**
     * Uses two validators: an AttributeValidator tagged APPFLOW_SET_ATTRIBUTE that needs
     * configuration, and a composite one wrapping a LoggerValidator. Both the composite validator
     * and the sanitizer work on Triple<String?, String?, String?> values.
     */
    private fun createSetAttributeUseCase(): AppFlowUseCase? {
        val flowHandler = getFlowHandler() ?: return null
        val sanitationValidator = createAttributeValidator() ?: return null
        val configuration = getConfiguration() ?: return null
        val logger = ApmServiceLocator.getApmLogger()
        val compositeValidator = createCompositeValidator()
        val sanitizer = createAttributeSanitizer()
        return SetAttributeUseCase(
            flowHandler = flowHandler,
            logger = logger,
            sanitationValidator = sanitationValidator,
            validator = compositeValidator,
            sanitizer = sanitizer,
            configuration = configuration,
            gateUseCase = getGateUseCase(flowHandler),
        )
    }

    private fun createDefaultUseCase(): AppFlowUseCase? {
        val flowHandler = getFlowHandler() ?: return null
        return DefaultUseCase(flowHandler = flowHandler)
    }

    private fun createSimpleUseCase(): AppFlowUseCase? {
        val flowHandler = getFlowHandler() ?: return null
        return SimpleUseCase(flowHandler = flowHandler)
    }

    /**
     * Only the flow handler and the configuration are required. The readiness listener may be null
     * and is passed as it is, as is the readiness handler from the locator.
     */
    private fun createSessionUseCase(): AppFlowUseCase? {
        val flowHandler = getFlowHandler() ?: return null
        val configuration = getConfiguration() ?: return null
        return SessionUseCase(
            flowHandler = flowHandler,
            configuration = configuration,
            listener = getReadinessHandler(),
            readiness = ApmServiceLocator.getSessionDataReadinessHandler(),
        )
    }

    /**
     * The action string lets one FlowValidator type serve both start and end flow.
     */
    private fun createFlowValidator(action: String): SanitizationValidator<Unit>? {
        val config = getConfiguration() ?: return null
        val settings = ApmServiceLocator.getApmConfigurationProvider()
        val logger = ApmServiceLocator.getApmLogger()
        return FlowValidator(
            action = action,
            settings = settings,
            config = config,
            logger = logger,
        )
    }

    private fun createAttributeValidator(): SanitizationValidator<Unit>? {
        val config = getConfiguration() ?: return null
        val settings = ApmServiceLocator.getApmConfigurationProvider()
        val logger = ApmServiceLocator.getApmLogger()
        return AttributeValidator(
            action = APPFLOW_SET_ATTRIBUTE,
            settings = settings,
            config = config,
            logger = logger,
        )
    }

    /**
     * The composite gets its own LoggerValidator instance, separate from those given to the start
     * and end use cases.
     */
    private fun createCompositeValidator(): SanitizationValidator<Triple<String?, String?, String?>> {
        return CompositeValidator(createLoggerValidator(), ApmServiceLocator.getApmLogger())
    }

    private fun createLoggerValidator(): SanitizationValidator<String?> {
        return LoggerValidator(ApmServiceLocator.getApmLogger())
    }

    private fun createSanitizer(): Sanitizer<String> {
        return LoggingSanitizer(ApmServiceLocator.getApmLogger())
    }

    /**
     * Wraps a fresh LoggingSanitizer, so set-attribute and the flow use cases never share
     * sanitizer instances.
     */
    private fun createAttributeSanitizer(): Sanitizer<Triple<String?, String?, String?>> {
        return AttributeSanitizer(createSanitizer())
    }

    /**
     * A new provider per call is harmless, since each invoke reads the dispatcher's state at that
     * moment.
     */
    private fun createAppStateProvider() = AppFlowDependencyProvider()

    private fun createForegroundUseCase(): AppFlowUseCase? {
        val flowHandler = getFlowHandler() ?: return null
        val configuration = getConfiguration() ?: return null
        return ForegroundUseCase(
            flowHandler = flowHandler,
            configuration = configuration,
        )
    }

    private fun createBackgroundUseCase(): AppFlowUseCase? {
        val flowHandler = getFlowHandler() ?: return null
        val configuration = getConfiguration() ?: return null
        return BackgroundUseCase(
            flowHandler = flowHandler,
            config = configuration,
        )
    }

    /**
     * Only the first caller's flowHandler is used. Later callers get the cached gate even if they
     * pass another handler, until the gate is collected, and the gate keeps the handler it was
     * built with.
     */
    private fun getGateUseCase(flowHandler: AppFlowHandler): AppFlowUseCase {
        return gateUseCase?.get() ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
            gateUseCase?.get()
                ?: createGateUseCase(flowHandler).also { gateUseCase = WeakReference(it) }
        }
    }

    /**
     * The gate receives its own app-state provider, built separately from the one start flow gets.
     */
    private fun createGateUseCase(flowHandler: AppFlowHandler): AppFlowUseCase {
        return GateUseCase(createAppStateProvider(), flowHandler)
    }

    private fun createMapper(): Mapper<List<*>?, JSONArray?> = FlowMapper()

    /**
     * Gets providers rather than instances, so the executor and the session use case are resolved
     * each time the listener uses them.
     */
    private fun createSessionListener(): SessionObserver {
        val executorProvider = ExecutorProvider()
        val newSessionUseCaseProvider = NewSessionUseCaseProvider()
        return AppFlowNewSessionListener(executorProvider, newSessionUseCaseProvider)
    }

    /**
     * Unlike the flow handler, the executor cannot be missing, so a null here means only that the
     * flow handler failed.
     */
    private fun createReadinessHandler(): ReadinessListener? {
        val handler = getFlowHandler() ?: return null
        val executor = getExecutor()
        return AppFlowReadinessListener(executor, handler)
    }

    /**
     * A new trimmer is built on every call from the cached handler and configuration; it is null
     * when either is missing.
     */
    private fun createSessionMapping(): SessionCacheUpdater? {
        val configuration = getConfiguration() ?: return null
        val handler = getFlowHandler() ?: return null
        return SessionCacheTrimmer(handler, configuration)
    }

    private fun createSessionMapper(): SessionJsonMapper {
        return AppFlowSessionJsonMapper(createMapper())
    }

    /**
     * The foreground and background use cases go in as providers, so they are resolved when a
     * state change arrives. The executor is resolved now and held by the listener.
     */
    private fun createAppStateListener(): AppStateListener {
        return AppFlowStateListener(
            foregroundUseCaseProvider = ForegroundUseCaseProvider(),
            backgroundUseCaseProvider = BackgroundUseCaseProvider(),
            executor = getExecutor(),
        )
    }

    /**
     * Only the configuration is required here; the state dispatcher and the lazy session data
     * provider are fetched now. Start, set-attribute and end flow are passed as lambdas, so their
     * use cases are built only when the manager calls them.
     */
    private fun createManager(): AppFlowManager? {
        val configuration = getConfiguration() ?: return null
        val flowCacheProvider = FlowCacheProvider()
        val newSessionHandlerProvider = NewSessionHandlerProvider()
        val foregroundUseCaseProvider = ForegroundFlowProvider()
        val backgroundUseCaseProvider = BackgroundFlowProvider()
        val sessionUseCaseProvider = SessionFlowProvider()
        val appStateDispatcher = ApmServiceLocator.getAppStateEventDispatcher()
        val flowHandlerProvider = AppFlowHandlerProvider()
        val executorProvider = ExecutorProvider()
        val cleanupProvider = AppFlowCleanupProvider()
        val sessionDataReadiness = ApmServiceLocator.getAPMSessionLazyDataProvider()
        return AppFlowManager(
            foregroundProvider = foregroundUseCaseProvider,
            backgroundProvider = backgroundUseCaseProvider,
            sessionProvider = sessionUseCaseProvider,
            flowCacheProvider = flowCacheProvider,
            newSessionHandlerProvider = newSessionHandlerProvider,
            configuration = configuration,
            sessionListener = createSessionListener(),
            flowHandlerProvider = flowHandlerProvider,
            appStateDispatcher = appStateDispatcher,
            cleanupProvider = cleanupProvider,
            sessionDataReadiness = sessionDataReadiness,
            executorProvider = executorProvider,
            startFlowProvider = { getStartFlowUseCase() },
            setAttributeProvider = { getSetAttributeUseCase() },
            endFlowProvider = { getEndFlowUseCase() },
        )
    }

    /**
     * Thread name given to the ConcurrentNamedExecutor built in createExecutor.
     */
    internal const val EXECUTOR_THREAD_NAME = "app_flow_executor"
    /**
     * Action passed to AttributeValidator, alongside "startFlow" and "endFlow" for FlowValidator.
     */
    internal const val APPFLOW_SET_ATTRIBUTE = "setFlowAttribute"
}

// The providers the app-flow components take: each resolves its target here on every call, so the
// weak caches above decide what lives.
internal class ExecutorProvider : DependencyProvider<Executor> {
    /**
     * Never null, because getExecutor always returns an executor, rebuilding it if the weak cache
     * was cleared.
     */
    override fun invoke(): Executor = AppFlowServiceProvider.getExecutor()
}

internal class NewSessionUseCaseProvider : DependencyProvider<AppFlowUseCase?> {
    /**
     * May return null when the flow handler or the configuration cannot be built.
     */
    override fun invoke() = AppFlowServiceProvider.getSessionUseCase()
}

internal class ForegroundUseCaseProvider : DependencyProvider<AppFlowUseCase?> {
    override fun invoke() = AppFlowServiceProvider.getForegroundUseCase()
}

internal class BackgroundUseCaseProvider : DependencyProvider<AppFlowUseCase?> {
    override fun invoke() = AppFlowServiceProvider.getBackgroundUseCase()
}

/**
 * Kotlin interface delegation forwards invoke to a new ForegroundUseCaseProvider, so it gives the
 * same result under a separate type.
 */
internal class ForegroundFlowProvider : DependencyProvider<AppFlowUseCase?> by ForegroundUseCaseProvider()

internal class BackgroundFlowProvider : DependencyProvider<AppFlowUseCase?> by BackgroundUseCaseProvider()

internal class SessionFlowProvider : DependencyProvider<AppFlowUseCase?> by NewSessionUseCaseProvider()

/**
 * Gives the manager the current flow handler instead of a fixed instance, so a handler rebuilt
 * after collection reaches it.
 */
internal class AppFlowHandlerProvider : DependencyProvider<AppFlowHandler?> {
    override fun invoke() = AppFlowServiceProvider.getFlowHandler()
}

/**
 * Hands out the event handler, the component that writes flows through the database manager.
 */
internal class FlowCacheProvider : DependencyProvider<EventHandler?> {
    override fun invoke() = AppFlowServiceProvider.getEventHandler()
}

/**
 * Returns the cached AppFlowReadinessListener, or null if the flow handler cannot be built.
 */
internal class NewSessionHandlerProvider : DependencyProvider<ReadinessListener?> {
    override fun invoke() = AppFlowServiceProvider.getReadinessHandler()
}

/**
 * Cleanup goes through DefaultUseCase, which needs nothing but the flow handler.
 */
internal class AppFlowCleanupProvider : DependencyProvider<AppFlowUseCase?> {
    override fun invoke() = AppFlowServiceProvider.getDefaultUseCase()
}

/** The current app state. */
internal class AppFlowDependencyProvider : DependencyProvider<AppStateEvent?> {
    /**
     * The state is read from the dispatcher on every invoke rather than at construction, so each
     * call sees the state current at that moment, or null.
     */
    override fun invoke(): AppStateEvent? = ApmServiceLocator.getAppStateDispatcher().getCurrentState()
}
