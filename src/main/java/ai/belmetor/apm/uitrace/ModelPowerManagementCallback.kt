/*
 * Records power-management signals into a screen loading cache model: it keeps the lowest refresh
 * rate reported and a low power flag that stays set once raised.
 */
package ai.belmetor.apm.uitrace

import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel
import ai.belmetor.apm.util.powermanagement.PowerManagementCallback
import kotlin.math.min

internal class ModelPowerManagementCallback(private val model: ScreenLoadingCacheModel) : PowerManagementCallback {

    override fun setRefreshRate(rate: Int) {
        // A value of -1 counts as unset, so the first report is stored as is; reports of 120 then
        // 60 leave 60.
        if (model.refreshRate != -1) {
            model.refreshRate = min(rate, model.refreshRate)
        } else {
            model.refreshRate = rate
        }
    }

    override fun onLowPowerChanged(lowPower: Boolean) {
        // A false report never clears the flag here.
        if (lowPower) {
            model.lowPowerMode = true
        }
    }
}
