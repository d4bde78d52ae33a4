package ai.belmetor.apm.networkinterception.configuration

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.configuration.PreferencePropertyFactory
import ai.belmetor.apm.di.DependencyProvider

internal class NetworkInterceptionConfigurationsImpl(
    private val apmConfig: ApmSettings,
    preferencePropertyFactory: PreferencePropertyFactory,
    private val isCurrentPlatformCpProvider: DependencyProvider<Boolean>,
) :
    NetworkInterceptionConfigurations {

    /**
     * Is keywords sanitization feature enabled. Note: this is the local feature enablement flag,
     * not the final flag that indicates whether the feature should work or not.
     */
    var keywordSanitizationFeatureEnabled by preferencePropertyFactory.createProperty(
        "IS_KW_SANITIZATION_FEATURE_ENABLED", true
    )

    /**
     * The set of sanitization keywords that should be ignored
     */
    var iBGSanitizationKeywords by preferencePropertyFactory.createProperty(
        "SANITIZATION_KEYWORDS",
        ExcludedKeys.getExcludedKeys()
    )

    /**
     * Indicates whether the network spans local feature enablement flag is enabled or not,
     * not the final flag that indicates whether the feature should work or not.
     */
    var networkSpansFeatureEnabled by preferencePropertyFactory.createProperty("network_spans_enabled", false)

    /**
     * Indicates whether the CP native interception local feature enablement flag is enabled or not,
     * not the final flag that indicates whether the feature should work or not.
     */
    var cpNativeInterceptionFeatureEnabled by preferencePropertyFactory.createProperty(
        "cp_native_interception_enabled",
        true
    )

    private val isNetworkEnabled: Boolean get() = apmConfig.isNetworkEnabled

    // Interception requires network logs to be enabled and, on a CP platform, the feature's local flag to be enabled
    private fun isInterceptionAllowed(isFeatureEnabled: Boolean): Boolean =
        isNetworkEnabled && (!isCurrentPlatformCpProvider.invoke() || isFeatureEnabled)

    /**
     * This can only be true when isNetworkLogsEnabled is true, and it also needs
     * apmConfig.isGrpcFeatureEnabled.
     */
    override fun isGrpcEnabled(): Boolean {
        return isNetworkLogsEnabled() && apmConfig.isGrpcFeatureEnabled
    }

    override fun setKeywordSanitizationEnabled(isEnabled: Boolean) {
        // This writes the keyword sanitization flag; isSanitizationEnabled also requires
        // apmConfig.isApmEnabled.
        keywordSanitizationFeatureEnabled = isEnabled
    }

    override fun getIgnoredKeys(): Set<String> {
        return iBGSanitizationKeywords
    }

    override fun setIgnoredKeys(ignoredKeys: Set<String>) {
        // This replaces the whole stored set; an empty set leaves no key ignored.
        iBGSanitizationKeywords = ignoredKeys
    }

    override fun setNetworkSpansEnabled(isEnabled: Boolean) {
        networkSpansFeatureEnabled = isEnabled
    }

    override fun setCpNativeInterceptionEnabled(isEnabled: Boolean) {
        cpNativeInterceptionFeatureEnabled = isEnabled
    }

    override fun isNetworkSpansEnabled(): Boolean {
        // On a CP platform both local flags must be on; on any other platform they are ignored and
        // only the network gate counts.
        val isFeatureEnabled = cpNativeInterceptionFeatureEnabled && networkSpansFeatureEnabled
        return isInterceptionAllowed(isFeatureEnabled)
    }

    override fun isCpNativeInterceptionEnabled(): Boolean {
        // Unlike the other checks, this one applies the native interception flag on every
        // platform, not only on CP.
        return isNetworkEnabled && cpNativeInterceptionFeatureEnabled
    }

    override fun isSanitizationEnabled(): Boolean {
        return apmConfig.isApmEnabled && keywordSanitizationFeatureEnabled
    }

    override fun isNetworkLogsEnabled(): Boolean {
        /**
         * Master switch: Relies on Networks Interception logic described in isInterceptionAllowed
         */
        return isInterceptionAllowed(cpNativeInterceptionFeatureEnabled)
    }

    override fun isTracingEnabled(): Boolean {
        // Tracing is always off on a CP platform, whatever the local flags say.
        return isNetworkEnabled && !isCurrentPlatformCpProvider.invoke()
    }

    override fun applyDefaults() {
        // Only the keyword set is restored here; the sanitization flag keeps its current value.
        setIgnoredKeys(ExcludedKeys.getExcludedKeys())
    }

    fun enableKeywordSanitizationDefaults() {
        /**
         * Enables the keyword sanitization feature and applies the default set of excluded keywords.
         *
         * This method combines two operations:
         * 1. Enables the `keywordSanitizationFeatureEnabled` flag.
         * 2. Applies the default set of excluded keys.
         */
        setKeywordSanitizationEnabled(true)
        applyDefaults()
    }

    /**
     * These calls set the same values as the property defaults: sanitization on with the default
     * keys, network spans off, and CP native interception on.
     */
    override fun reset() {
        enableKeywordSanitizationDefaults()
        setNetworkSpansEnabled(false)
        setCpNativeInterceptionEnabled(true)
    }
}
