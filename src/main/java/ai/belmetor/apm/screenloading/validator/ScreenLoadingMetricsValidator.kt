/*
 * Accepts a launch timing only when its tags hold a positive Long for every one of six fixed
 * metric keys.
 */
package ai.belmetor.apm.screenloading.validator

import ai.belmetor.apm.cache.model.LaunchTiming
import ai.belmetor.apm.sanitization.SanitizationValidator

internal class ScreenLoadingMetricsValidator :
    SanitizationValidator<LaunchTiming> {

    private val metricKeys = arrayOf(
        "ac_on_c_mus",
        "ac_on_st_mus",
        "ac_on_r_mus",
        "ac_on_c_mus_st",
        "ac_on_st_mus_st",
        "ac_on_r_mus_st"
    )

    /**
     * Null or empty tags give false. A value stored as Int fails the Long cast and also gives
     * false.
     */
    override fun validate(item: LaunchTiming): Boolean {
        return item.tags?.takeIf { it.isNotEmpty() }
            ?.let { metrics ->
                metricKeys
                    .asSequence()
                    .map { key -> metrics[key] as? Long }
                    .all { it != null && it > 0L }
            } == true
    }
}
