/*
 * Declares the callback that receives refresh rate and power-save updates, plus two listener
 * contracts that register and unregister such callbacks.
 */
package ai.belmetor.apm.util.powermanagement

/** Receives the device's power state while a trace runs. */
interface PowerManagementCallback {
    fun setRefreshRate(rate: Int)

    fun onLowPowerChanged(lowPower: Boolean)
}

interface BatteryLevelChangeListener {
    fun onPowerStateOn(callback: PowerManagementCallback)

    fun onPowerStateOff(callback: PowerManagementCallback)
}

interface PowerSaveModeListener {
    fun onPowerStateOn(callback: PowerManagementCallback)

    fun onPowerStateOff(callback: PowerManagementCallback)
}
