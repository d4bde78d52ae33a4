package ai.belmetor.apm.appflow.validate

import ai.belmetor.apm.appflow.configuration.AppFlowConfiguration
import ai.belmetor.apm.appflow.log.FlowLogger.logApmNotEnabled
import ai.belmetor.apm.appflow.log.FlowLogger.logFeatureDisabled
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.sanitization.SanitizationValidator

/** Lets the [action] API run only while APM and the app flows feature are on; logs which is off. */
open class FlowValidator(
    protected val action: String,
    private val settings: ApmSettings,
    protected val config: AppFlowConfiguration,
    protected val logger: InternalApmLogger,
) : SanitizationValidator<Unit> {
    override fun validate(item: Unit): Boolean = when {
        !settings.isApmEnabled -> false.also { logger.logApmNotEnabled(action) }
        !config.featureEnabled -> false.also { logger.logFeatureDisabled(action) }
        else -> true
    }
}
