package ai.belmetor.apm.screenloading.validator

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.sanitization.SanitizationValidator

/**
 * Decides whether endScreenLoading may run. The Unit item carries no data, so the result depends
 * only on the settings flags read at call time.
 */
internal class EndScreenLoadingValidator(
    private val apmConfigurationProvider: ApmSettings,
    private val logger: InternalApmLogger
) : SanitizationValidator<Unit> {

    /**
     * Logs the message as an SDK error and returns false, so each failed check can end with a
     * single return statement.
     */
    private fun logFailure(message: String): Boolean {
        logger.logSdkError(message)
        return false
    }

    /**
     * The checks run in a fixed order and stop at the first disabled flag, so only one message is
     * logged per call even when several flags are off. The method returns true only when all six
     * flags are enabled.
     */
    override fun isValid(item: Unit): Boolean {
        if (!apmConfigurationProvider.isScreenLoadingEnabled) {
            val message =
                "endScreenLoading wasn’t called as the feature seems to be disabled for " +
                    "your Examplesoft company account. Please contact support for more information."
            return logFailure(message)
        }

        if (!apmConfigurationProvider.isNetworkTracingEnabled) {
            val message =
                "endScreenLoading wasn't called. Please make sure to enable APM first by" +
                    " following the instructions at this link:" +
                    " https://docs.sdkvendor.example/reference#enable-or-disable-apm"
            return logFailure(message)
        }

        if (!apmConfigurationProvider.isExternalTraceEnabled) {
            val message =
                "endScreenLoading wasn’t called as the feature seems to be disabled for your " +
                    "Examplesoft company account. Please contact support for more information."
            return logFailure(message)
        }

        if (!apmConfigurationProvider.isAnrDetectionEnabled) {
            val message =
                "endScreenLoading wasn't called as Screen Loading seems to be disabled." +
                    " Please make sure to enable Screen Loading first by following the" +
                    " instructions at this link:" +
                    " https://docs.sdkvendor.example/reference/enable-or-disable-screen-loading"
            return logFailure(message)
        }

        if (!apmConfigurationProvider.isScreenshotCaptureEnabled) {
            val message =
                "endScreenLoading wasn't called as Auto UI Traces seems to be disabled. " +
                    "Please make sure to enable Auto UI Traces first by following the " +
                    "instructions at this link: " +
                    "https://docs.sdkvendor.example/reference#enable-or-disable-auto-ui-traces"
            return logFailure(message)
        }

        if (!apmConfigurationProvider.isEndScreenLoadingFeatureEnabled) {
            val message =
                "endScreenLoading wasn’t called as the feature seems to be disabled for your " +
                    "Examplesoft company account. Please contact support for more information."
            return logFailure(message)
        }
        return true
    }
}
