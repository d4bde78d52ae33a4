package ai.belmetor.apm.configuration

/** Tells whether a feature's API may run. */
interface FeatureAvailabilityChecker {
    fun isFeatureEnabled(apiName: String): Boolean
}
