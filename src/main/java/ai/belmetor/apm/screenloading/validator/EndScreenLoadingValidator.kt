/*
 * Decides whether an end-screen-loading call may be dispatched by checking six APM settings flags
 * in a fixed order. The first flag found off logs its own error and stops the check, so each call
 * logs at most one message.
 */
package ai.belmetor.apm.screenloading.validator

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.constants.ErrorMessages
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.sanitization.SanitizationValidator

internal class EndScreenLoadingValidator(
    private val apmConfigurationProvider: ApmSettings,
    private val logger: InternalApmLogger
) : SanitizationValidator<Unit> {

    /**
     * Logs the message as an SDK error and returns false, so each failed check in validate can log
     * and return in a single statement.
     */
    private fun logFailure(message: String): Boolean {
        logger.logSdkError(message)
        return false
    }

    /**
     * The Unit item carries no data. The result depends only on the settings flags. It is true
     * only when all six flags are on. With the SDK disabled and the feature available, only the
     * SDK-disabled message is logged.
     */
    override fun validate(item: Unit): Boolean {
        if (!apmConfigurationProvider.isApmFeatureAvailable) {
            return logFailure(ErrorMessages.END_SCREEN_NOT_DISPATCHED_APM_FEATURE_DISABLED)
        }

        if (!apmConfigurationProvider.isApmSdkEnabled) {
            return logFailure(ErrorMessages.END_SCREEN_NOT_DISPATCHED_APM_SDK_DISABLED)
        }

        if (!apmConfigurationProvider.isScreenLoadingFeatureEnabled) {
            return logFailure(ErrorMessages.END_SCREEN_NOT_DISPATCHED_AUTO_SCREEN_LOADING_FEATURE_DISABLED)
        }

        if (!apmConfigurationProvider.isScreenLoadingSdkEnabled) {
            return logFailure(ErrorMessages.END_SCREEN_NOT_DISPATCHED_AUTO_SCREEN_LOADING_SDK_DISABLED)
        }

        if (!apmConfigurationProvider.isAutoUiTracesSdkEnabled) {
            return logFailure(ErrorMessages.END_SCREEN_NOT_DISPATCHED_AUTO_TRACES_SDK_DISABLED)
        }

        if (!apmConfigurationProvider.isEndScreenLoadingFeatureEnabled) {
            return logFailure(ErrorMessages.END_SCREEN_NOT_DISPATCHED_END_SCREEN_LOADING_FEATURE_DISABLED)
        }
        return true
    }
}
