/*
 * Gates the attribute API: the parent's APM and feature checks run first, then the attributes
 * switch, and at most one reason is logged per call.
 */
package ai.belmetor.apm.appflow.validate

import ai.belmetor.apm.appflow.configuration.AppFlowConfiguration
import ai.belmetor.apm.appflow.log.FlowLogger.logFeatureDisabled
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.logger.internal.InternalApmLogger

/** The [FlowValidator] gate, with the attributes switch too. */
class AttributeValidator(
    action: String,
    settings: ApmSettings,
    config: AppFlowConfiguration,
    logger: InternalApmLogger,
) : FlowValidator(action, settings, config, logger) {
    /**
     * Short-circuits, so the attributes switch is read only after both parent checks pass.
     */
    override fun validate(item: Unit): Boolean = super.validate(item) &&
        (config.attributesEnabled || false.also { logger.logFeatureDisabled(action) })
}
