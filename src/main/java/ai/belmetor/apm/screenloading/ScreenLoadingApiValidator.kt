/*
 * Decides whether a screen-loading API call may proceed by checking five ApmSettings flags in a
 * fixed order, from APM feature availability through the screen-loading SDK switch. The first flag
 * found false logs an error naming the API and returns false, and only when all five pass does it
 * return true. Because the checks are chained with else-if, each call logs at most one message,
 * the one for the earliest failing check.
 */
package ai.belmetor.apm.screenloading

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.configuration.FeatureAvailabilityChecker
import ai.belmetor.apm.logger.internal.InternalApmLogger

internal class ScreenLoadingApiValidator(
    private val configurationProvider: ApmSettings,
    private val logger: InternalApmLogger
) : FeatureAvailabilityChecker {
    override fun isFeatureEnabled(apiName: String): Boolean {
        // The feature-level check for APM and the later screen-loading feature check log the same
        // message text, so the SDK-level messages in between are what tell them apart.
        if (!configurationProvider.isApmFeatureAvailable) {
            return logError(
                "$apiName wasn’t called as the feature seems to be disabled" +
                    " for your company on Belmetor. Please contact Belmetor’s support team from" +
                    " your dashboard for more information."
            )
        } else if (!configurationProvider.isApmSdkEnabled) {
            return logError(
                "$apiName wasn't called. Please make sure to enable APM first by " +
                    "following the instructions at this link: " +
                    "https://docs.belmetor.ai/reference#enable-or-disable-apm"
            )
        } else if (!configurationProvider.isAutoUiTracesSdkEnabled) {
            return logError(
                "$apiName wasn't called. Please make sure to enable Auto UI Traces" +
                    " first by following the instructions at this link: " +
                    "https://docs.belmetor.ai/reference/enable-or-disable-auto-ui-trace"
            )
        } else if (!configurationProvider.isScreenLoadingFeatureEnabled) {
            return logError(
                "$apiName wasn’t called as the feature seems to be disabled" +
                    " for your company on Belmetor. Please contact Belmetor’s support team from" +
                    " your dashboard for more information."
            )
        } else if (!configurationProvider.isScreenLoadingSdkEnabled) {
            return logError(
                "$apiName wasn't called. Please make sure to enable Screen Loading first" +
                    " by following the instructions at this link: " +
                    "https://docs.belmetor.ai/reference/enable-or-disable-screen-loading"
            )
        }
        return true
    }

    /**
     * Logs the message and then returns false, so each failing branch can log and return its
     * result in one expression.
     */
    private fun logError(message: String): Boolean {
        logger.logError(message)
        return false
    }
}
