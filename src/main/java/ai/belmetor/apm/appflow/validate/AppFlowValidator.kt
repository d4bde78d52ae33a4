/*
 * Decides whether an app flow API may run: validate returns true only when APM is enabled, the APM
 * feature is available and app flows are enabled; otherwise it logs the failed condition under
 * apiName and returns false.
 */
package ai.belmetor.apm.appflow.validate

import ai.belmetor.apm.appflow.configuration.AppFlowConfigurations
import ai.belmetor.apm.appflow.log.AppFlowLogs
import ai.belmetor.apm.configuration.ApmConfigurations
import ai.belmetor.apm.logger.internal.Logger
import ai.belmetor.apm.sanitization.ValidatorRule

internal open class AppFlowValidator(
    protected val apiName: String,
    private val apmConfigurations: ApmConfigurations,
    protected val appFLowConfigurations: AppFlowConfigurations,
    protected val logger: Logger,
) : ValidatorRule<Unit> {

    override fun validate(item: Unit): Boolean {
        // APM being off is checked first, so it is the one logged when both conditions fail.
        if (!apmConfigurations.isApmEnabled()) {
            AppFlowLogs.logApmDisabled(logger, apiName)
            return false
        }

        if (!apmConfigurations.isApmFeatureAvailable() || !appFLowConfigurations.isEnabled()) {
            AppFlowLogs.logFeatureDisabled(logger, apiName)
            return false
        }

        return true
    }
}
