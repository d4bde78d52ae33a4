/*
 * Each setting is a delegated property from one of the two factories, so every get and set goes
 * through the factory rather than a field here. The adapter writes the backend values on each
 * configuration, and reset restores the defaults listed below.
 */
package ai.belmetor.apm.compose.compose_spans.configuration

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.configuration.PreferencePropertyFactory
import ai.belmetor.library.util.LimitConstraintApplier

/**
 * Compose span settings: the backend's flags and limits in [acConfig], the app's switch in
 * [scConfig]. Tracking is on when APM, the backend feature and the app's switch are all on.
 */
internal class ComposeSpansConfigurationsImpl(
    private val apmConfigurationProvider: ApmSettings,
    private val limitApplier: LimitConstraintApplier,
    acConfig: PreferencePropertyFactory,
    scConfig: PreferencePropertyFactory,
) : ComposeSpanConfig {
    /**
     * Defaults when nothing is stored: feature off, composition and frame tracking on, limit
     * DEFAULT_MAX_SPANS, minimum duration 0.
     */
    private var featureEnabledPref: Boolean by acConfig.createProperty("key_compose_spans_feature_enabled", false)
    private var compositionTracking: Boolean by acConfig.createProperty("key_compose_spans_composition_enabled", true)
    private var frameTracking: Boolean by acConfig.createProperty("key_compose_spans_frames_enabled", true)
    private var maxSpansPref: Int by acConfig.createProperty("key_compose_spans_request_limit", DEFAULT_MAX_SPANS)
    private var minSpanDurationPref: Int by acConfig.createProperty("key_compose_spans_min_duration", 0)
    /**
     * Defaults to on, so only the app turning it off can block tracking from this side.
     */
    private var sdkEnabledPref: Boolean by scConfig.createProperty("key_compose_spans_sdk_enabled", true)

    override fun isFeatureEnabled() = featureEnabledPref

    override fun setFeatureEnabled(featureEnabled: Boolean) {
        featureEnabledPref = featureEnabled
    }

    override fun setSdkEnabled(sdkEnabled: Boolean) {
        sdkEnabledPref = sdkEnabled
    }

    override fun isSdkEnabled() = sdkEnabledPref

    override fun setCompositionTrackingEnabled(compositionTracking: Boolean) {
        this.compositionTracking = compositionTracking
    }

    // The composition-tracking flag decides whether a nested start marks its span.
    override fun isNestedSpansEnabled() = compositionTracking

    /**
     * The stored limit is kept raw and passes through the limit applier on every read, so a
     * changed constraint applies without rewriting it.
     */
    override fun getMaxSpans() = limitApplier.applyConstraints(maxSpansPref)

    override fun setMaxSpans(maxSpans: Int) {
        maxSpansPref = maxSpans
    }

    /**
     * Returned as stored; the adapter's fallback is 0.
     */
    override fun getMinSpanDuration() = minSpanDurationPref

    override fun setMinSpanDuration(minSpanDuration: Int) {
        minSpanDurationPref = minSpanDuration
    }

    override fun isFrameTrackingEnabled() = frameTracking

    override fun setFrameTrackingEnabled(frameTrackingEnabled: Boolean) {
        frameTracking = frameTrackingEnabled
    }

    /**
     * Evaluated on every call, so turning APM off disables compose spans on the next call even
     * with both flags on.
     */
    override fun getEnabled() = apmConfigurationProvider.isApmEnabled && featureEnabledPref && sdkEnabledPref

    /** Restores the backend's flags and limits; the app's switch is kept. */
    override fun reset() {
        featureEnabledPref = false
        compositionTracking = true
        frameTracking = true
        maxSpansPref = DEFAULT_MAX_SPANS
        minSpanDurationPref = 0
    }

    companion object {
        /**
         * Used by reset, by the property default and by the adapter's fallback when
         * limit_per_request is absent.
         */
        const val DEFAULT_MAX_SPANS = 200
    }
}
