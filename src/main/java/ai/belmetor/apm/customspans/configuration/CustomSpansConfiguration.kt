/*
 * Keeps the custom spans on/off flag and three limits in properties from the factory, with
 * defaults of true, 100 requests, 1000 stored and 150 name characters. Request and store limits
 * are saved as given and passed through the limit applier on every read, so the getters can return
 * a different value than was set.
 */
package ai.belmetor.apm.customspans.configuration

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.configuration.PreferencePropertyFactory
import ai.belmetor.library.util.LimitConstraintApplier

/**
 * Configuration holder for Custom Spans feature.
 *
 * Stores feature enablement and limits.
 * Request and store limits are enforced against compliance constraints via [LimitConstraintApplier].
 */
internal class CustomSpansConfiguration(
    private val apmConfig: ApmSettings,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: PreferencePropertyFactory,
) : CustomSpanConfigProvider {

    override var featureEnabled: Boolean by preferencePropertyFactory.createProperty(
        "key_custom_spans_feature_enabled",
        true
    )
    private var requestLimitPref: Int by preferencePropertyFactory.createProperty(
        "key_custom_spans_request_limit",
        100
    )
    private var storeLimitPref: Int by preferencePropertyFactory.createProperty(
        "key_custom_spans_store_limit",
        1000
    )
    override var nameLengthLimit: Int by preferencePropertyFactory.createProperty(
        "key_custom_spans_name_length_limit",
        150
    )

    override fun setRequestLimit(limit: Int) {
        requestLimitPref = limit
    }

    /**
     * The constraint runs on each call rather than at set time, so the stored preference keeps the
     * unconstrained number.
     */
    override fun getRequestLimit(): Int = limitApplier.applyConstraints(requestLimitPref)

    override fun setStoreLimit(limit: Int) {
        storeLimitPref = limit
    }

    override fun getStoreLimit(): Int = limitApplier.applyConstraints(storeLimitPref)

    /**
     * Restores only the three limits to their defaults; featureEnabled keeps its current value.
     */
    override fun reset() {
        requestLimitPref = 100
        storeLimitPref = 1000
        nameLengthLimit = 150
    }
}
