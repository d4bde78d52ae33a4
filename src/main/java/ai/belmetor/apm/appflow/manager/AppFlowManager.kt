package ai.belmetor.apm.appflow.manager

import ai.belmetor.apm.appStateDispacher.AppStateDispatcher
import ai.belmetor.apm.appflow.AppFlowStateListener
import ai.belmetor.apm.appflow.configuration.AppFlowConfiguration
import ai.belmetor.apm.appflow.handler.AppFlowHandler
import ai.belmetor.apm.appflow.handler.EventHandler
import ai.belmetor.apm.appflow.usecases.AppFlowUseCase
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.handler.session.SessionObserver
import ai.belmetor.apm.handler.session.SessionObserverRegistry
import ai.belmetor.apm.model.TimedValue
import ai.belmetor.apm.model.withNonNullValue
import ai.belmetor.apm.v3_session_data_readiness.ReadinessListener
import ai.belmetor.apm.v3_session_data_readiness.SessionDataReadinessContract
import ai.belmetor.apm.v3_session_data_readiness.SessionDataReadinessHandler
import java.util.concurrent.Executor

/**
 * The single entry of the flow API. It runs each call on the app-flow executor, and registers the
 * app-state, session and readiness listeners, holding them (and the flow handler, its cache and the
 * session use case) strongly because the registries and the provider's caches hold them weakly.
 * While the feature is off, a call drops the stored flows before its use case refuses it. The
 * last three providers give the start, set-attribute and end use cases.
 */
internal class AppFlowManager(
    foregroundProvider: DependencyProvider<AppFlowUseCase?>,
    backgroundProvider: DependencyProvider<AppFlowUseCase?>,
    sessionProvider: DependencyProvider<AppFlowUseCase?>,
    flowCacheProvider: DependencyProvider<EventHandler?>,
    newSessionHandlerProvider: DependencyProvider<ReadinessListener?>,
    private val configuration: AppFlowConfiguration,
    private val sessionListener: SessionObserver,
    flowHandlerProvider: DependencyProvider<AppFlowHandler?>,
    appStateDispatcher: AppStateDispatcher,
    private val cleanupProvider: DependencyProvider<AppFlowUseCase?>,
    sessionDataReadiness: SessionDataReadinessHandler,
    private val executorProvider: DependencyProvider<Executor>,
    private val startFlowProvider: DependencyProvider<AppFlowUseCase?>,
    private val setAttributeProvider: DependencyProvider<AppFlowUseCase?>,
    private val endFlowProvider: DependencyProvider<AppFlowUseCase?>,
) : AppFlowManagerContract, SessionDataReadinessContract {

    private val stateListener = AppFlowStateListener(foregroundProvider, backgroundProvider, executorProvider())
    private val readinessListener = newSessionHandlerProvider()
    private val held = listOf(flowHandlerProvider(), flowCacheProvider(), sessionProvider())

    init {
        appStateDispatcher.addListener(stateListener)
        SessionObserverRegistry.register(sessionListener)
        readinessListener?.let(sessionDataReadiness::addHandler)
    }

    private fun run(event: TimedValue, useCase: DependencyProvider<AppFlowUseCase?>) {
        executorProvider().execute {
            if (!configuration.enabled) cleanupProvider()?.invoke(Unit)
            useCase()?.invoke(event)
        }
    }

    override fun add(event: TimedValue) = run(event, startFlowProvider)

    override fun update(event: TimedValue) {
        event.withNonNullValue()?.let { run(it, setAttributeProvider) }
    }

    override fun remove(event: TimedValue) = run(event, endFlowProvider)

    override fun isReady() = readinessListener?.isReady() ?: false
}
