package ai.belmetor.apm.configuration.cp

import ai.belmetor.apm.customspans.di.CustomSpansLocator
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.networking.ApmNetworkInterceptorHelper
import ai.belmetor.apm.screenloading.di.ScreenLoadingServiceLocator

/**
 * Centralized authority for feature availability checks in APM.
 *
 * It provides:
 * - Synchronous feature checks via [isFeatureAvailable]
 * - Asynchronous feature checks via [checkFeatureAvailability] using the background executor
 * - All feature flag validation logic based on [APMFeature] definitions
 */
internal object APMFeatureAvailabilityChecker {

    /**
     * Checks if the specified feature is available for a specific API method.
     *
     * @param feature one of the constants defined in [APMFeature] class
     * @param apiName the specific API being checked or empty for general feature checks
     * @return true if the feature is available, false otherwise
     */
    fun isFeatureAvailable(feature: String, apiName: String): Boolean {
        // Evaluates on the caller's thread; checkFeatureAvailability moves the same lookup onto
        // the background executor.
        return isFeatureEnabled(feature, apiName)
    }

    /**
     * Checks if the specified feature is available for a specific API method and calls the callback with the result.
     * This variant handles API-specific validation such as for screen loading APIs.
     * The check is performed asynchronously using the background executor from ApmServiceLocator.
     *
     * @param feature one of the constants defined in [APMFeature] class
     * @param apiName the specific API being checked or empty for general feature checks
     * @param callback callback that will be called with the result
     */
    fun checkFeatureAvailability(feature: String, apiName: String, callback: FeatureAvailabilityCallback) {
        // The callback runs on the background executor's thread, not the caller's, so callers must
        // switch threads for UI work.
        ApmServiceLocator.getBackgroundExecutor().execute {
            callback.invoke(isFeatureEnabled(feature, apiName))
        }
    }

    /**
     * apiName matters only for SCREEN_LOADING, where the validator decides per API. Any
     * unrecognized feature string yields false.
     */
    private fun isFeatureEnabled(feature: String, apiName: String): Boolean {
        return when (feature) {
            APMFeature.APM -> {
                ApmServiceLocator.getCoreConfiguration().isApmEnabled
            }
            APMFeature.UI_TRACE -> {
                ApmServiceLocator.getCoreConfiguration().isAutoUiTracesEnabled
            }
            APMFeature.SCREEN_LOADING -> {
                ScreenLoadingServiceLocator.createScreenLoadingApiValidator().isFeatureEnabled(apiName)
            }
            APMFeature.END_SCREEN_LOADING -> {
                ApmServiceLocator.getCoreConfiguration().isEndScreenLoadingFeatureEnabled
            }
            APMFeature.SCREEN_RENDERING -> {
                ApmServiceLocator.getCoreConfiguration().isScreenRenderingEnabled
            }
            APMFeature.NETWORK_INTERCEPTION_ENABLED -> {
                ApmServiceLocator.getCoreConfiguration().isNetworkEnabled
            }

            APMFeature.CP_NATIVE_INTERCEPTION_ENABLED -> {
                // With no network interception configuration this counts as enabled.
                ApmServiceLocator.getNetworkInterceptionConfiguration()?.isCpNativeInterceptionEnabled ?: true
            }
            APMFeature.APM_NETWORK_PLUGIN_INSTALLED -> {
                ApmNetworkInterceptorHelper.isPluginFlagEnabled()
            }
            APMFeature.CUSTOM_SPANS -> {
                // A missing custom spans configuration counts as disabled, and APM must also be
                // enabled.
                val customSpansEnabled = CustomSpansLocator.configuration?.featureEnabled ?: false
                customSpansEnabled && ApmServiceLocator.getCoreConfiguration().isApmEnabled
            }
            else -> false
        }
    }
}
