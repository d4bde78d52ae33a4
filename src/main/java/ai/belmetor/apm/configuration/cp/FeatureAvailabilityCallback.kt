/*
 * Callback that receives whether a feature is available, as one boolean.
 */
package ai.belmetor.apm.configuration.cp

fun interface FeatureAvailabilityCallback {
    fun invoke(isAvailable: Boolean)
}
