/*
 * Builds the screen-loading objects: one cached ScreenLoadingManager, created lazily under the
 * lock from ApmServiceLocator.getServiceLocatorLock, plus validators and handlers that are built
 * fresh on each call. Every builder takes its collaborators from ApmServiceLocator and
 * UiTraceDependencies, and each executor is requested under the same name. On builds below Jelly
 * Bean no manager is created, and getScreenLoadingManager returns null.
 */
package ai.belmetor.apm.screenloading.di

import ai.belmetor.apm.cache.model.LaunchTiming
import ai.belmetor.apm.configuration.FeatureAvailabilityChecker
import ai.belmetor.apm.di.ApmDependencyProvider
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.sanitization.SanitizationValidator
import ai.belmetor.apm.screenloading.ScreenLoadingApiValidator
import ai.belmetor.apm.screenloading.handler.NativeScreenLoadingHandler
import ai.belmetor.apm.screenloading.handler.ScreenLoadingHandler
import ai.belmetor.apm.screenloading.handler.ScreenLoadingHandlerFactory
import ai.belmetor.apm.screenloading.manager.ScreenLoadingManager
import ai.belmetor.apm.screenloading.manager.ScreenLoadingManagerImpl
import ai.belmetor.apm.screenloading.repo.NativeScreenLoadingRepoFactory
import ai.belmetor.apm.screenloading.repo.ScreenLoadingRepository
import ai.belmetor.apm.screenloading.validator.EndScreenLoadingValidator
import ai.belmetor.apm.screenloading.validator.ScreenLoadingMetricsValidator
import ai.belmetor.apm.uitrace.di.UiTraceDependencies
import ai.belmetor.library.BuildFieldsProvider
import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.settings.SettingsManager

internal object ScreenLoadingServiceLocator {

    /**
     * Written only inside the lock in getScreenLoadingManager, and read once without the lock
     * before it is taken.
     */
    private var manager: ScreenLoadingManager? = null

    @JvmStatic
    fun getScreenLoadingManager(): ScreenLoadingManager? = manager ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
        // Checked again inside the lock, so two threads that both saw null create only one
        // manager; below API 16 nothing is stored, so every later call repeats the check and still
        // returns null.
        manager ?: run {
            (if (isBelowApi16()) null else createScreenLoadingManager())?.also {
                manager = it
            }
        }
    }

    private fun isBelowApi16() = BuildFieldsProvider.provideBuildVersion() < android.os.Build.VERSION_CODES.JELLY_BEAN

    /**
     * The manager and both handler builders request their executor through this call under the
     * same name.
     */
    private fun getScreenLoadingExecutor() = ApmServiceLocator.getSingleThreadExecutor("ui-traces-executor")

    /**
     * startFeatureIfEnabled runs right after construction, so the manager is stored and returned
     * only after that call has run.
     */
    private fun createScreenLoadingManager() = ScreenLoadingManagerImpl(
        ApmServiceLocator.getApmConfigurationProvider(),
        getScreenLoadingExecutor(),
        SettingsManager.getInstance(),
        NativeScreenLoadingHandlerFactoryProvider(),
        CpScreenLoadingHandlerProvider(),
        UiTraceDependencies.getActivityCallbacksDispatcher(),
        NativeScreenLoadingRepoFactory(),
        ApmServiceLocator.getUiTraceCacheHandler(),
        ApmServiceLocator.getApmLogger(),
        ApmDependencyProvider(),
        EndScreenLoadingValidatorProvider()
    ).also { it.startFeatureIfEnabled() }

    /**
     * Each of these create methods constructs a new object on every call, unlike the manager,
     * which is cached.
     */
    fun createScreenLoadingValidator(): SanitizationValidator<Unit> = EndScreenLoadingValidator(
        ApmServiceLocator.getApmConfigurationProvider(),
        ApmServiceLocator.getApmLogger()
    )

    fun createScreenLoadingMetricsValidator(): SanitizationValidator<LaunchTiming> = ScreenLoadingMetricsValidator()

    fun createScreenLoadingApiValidator(): FeatureAvailabilityChecker = ScreenLoadingApiValidator(
        ApmServiceLocator.getApmConfigurationProvider(),
        ApmServiceLocator.getApmLogger()
    )

    fun createScreenLoadingHandlerFactory(): ParameterizedFactory<NativeScreenLoadingHandler, ScreenLoadingRepository> =
        ScreenLoadingHandlerFactory(
            getScreenLoadingExecutor(),
            MainThreadHandlerProvider(),
            ApmServiceLocator.getApmConfigurationProvider(),
            ApmServiceLocator.getApmLogger()
        )

    fun createScreenLoadingHandler(): ScreenLoadingHandler = ScreenLoadingHandler(
        ApmServiceLocator.getApmConfigurationProvider(),
        ApmServiceLocator.getUiTraceCacheHandler(),
        getScreenLoadingExecutor(),
        ApmServiceLocator.getApmLogger(),
        UiTraceDependencies.getTraceRepo(),
        ApmServiceLocator.getDeviceStateProvider(),
        ApmDependencyProvider()
    )
}
