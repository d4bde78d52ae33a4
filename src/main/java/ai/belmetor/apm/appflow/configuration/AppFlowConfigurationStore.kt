/*
 * Keeps the AppFlow settings in preference-backed properties created by the factory, one key and
 * default per setting. Most members delegate straight to their property; requestLimit and
 * storeLimit keep raw values in private backing fields and pass them through limitApplier on each
 * read. enabled combines the stored flag with the APM-wide switch from ApmSettings, and reset
 * clears all six properties together.
 */
package ai.belmetor.apm.appflow.configuration

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.configuration.PreferencePropertyFactory
import ai.belmetor.library.util.LimitConstraintApplier

internal class AppFlowConfigurationStore(
    private val apmConfigurationProvider: ApmSettings,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: PreferencePropertyFactory,
) : AppFlowConfiguration {

    companion object {
        private const val KEY_FEATURE_ENABLED = "key_app_flows_feature_enabled"
        private const val KEY_ATTRIBUTES_ENABLED = "key_app_flow_attributes_enabled"
        private const val KEY_REQUEST_LIMIT = "key_app_flows_request_limit"
        private const val KEY_STORE_LIMIT = "key_app_flows_store_limit"
        private const val KEY_ATTRIBUTES_STORE_LIMIT = "key_app_flow_attributes_store_limit"
        private const val KEY_IDLING_TIME_THRESHOLD_MS = "key_app_flows_idling_time_threshold_ms"
    }

    /**
     * These defaults match the parser's fallbacks: false, true, 200, 1000, 5 and 60000.
     */
    private val featureEnabledProperty = preferencePropertyFactory.createProperty(
        KEY_FEATURE_ENABLED,
        false,
    )

    private val attributesEnabledProperty = preferencePropertyFactory.createProperty(
        KEY_ATTRIBUTES_ENABLED,
        true,
    )

    private val requestLimitProperty = preferencePropertyFactory.createProperty(
        KEY_REQUEST_LIMIT,
        200,
    )

    private val storeLimitProperty = preferencePropertyFactory.createProperty(
        KEY_STORE_LIMIT,
        1000,
    )

    private val attributesStoreLimitProperty = preferencePropertyFactory.createProperty(
        KEY_ATTRIBUTES_STORE_LIMIT,
        5,
    )

    private val idlingTimeThresholdProperty = preferencePropertyFactory.createProperty(
        KEY_IDLING_TIME_THRESHOLD_MS,
        60000,
    )

    /**
     * Only the two limit setters write these; the public getters never return them directly.
     */
    private var _requestLimit by requestLimitProperty

    private var _storeLimit by storeLimitProperty

    override var featureEnabled by featureEnabledProperty

    override var attributesEnabled by attributesEnabledProperty

    /**
     * The value written is stored as given, but reads return limitApplier.applyConstraints of it,
     * so reading back right after a set may yield a different number.
     */
    override var requestLimit: Int
        get() = limitApplier.applyConstraints(_requestLimit)
        set(value) {
            _requestLimit = value
        }

    override var storeLimit: Int
        get() = limitApplier.applyConstraints(_storeLimit)
        set(value) {
            _storeLimit = value
        }

    override var attributesStoreLimit by attributesStoreLimitProperty

    override var idlingTimeThresholdMs by idlingTimeThresholdProperty

    /**
     * The feature is on only when APM is enabled and featureEnabled is true.
     */
    override val enabled: Boolean
        get() = apmConfigurationProvider.isApmEnabled && featureEnabled

    /**
     * Clearing the underlying properties also resets what requestLimit and storeLimit read, since
     * both are computed from the same stored values.
     */
    override fun reset() {
        featureEnabledProperty.clear()
        attributesEnabledProperty.clear()
        requestLimitProperty.clear()
        storeLimitProperty.clear()
        attributesStoreLimitProperty.clear()
        idlingTimeThresholdProperty.clear()
    }
}
