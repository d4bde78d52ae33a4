package ai.belmetor.apm.util.powermanagement

import ai.belmetor.apm.util.device.refreshRate
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Listens to [action] while callbacks are registered and gives each the display refresh rate and
 * power-save mode: on registration and on every broadcast (the battery level by default).
 */
open class PowerManagementHelper internal constructor(context: Context, private val action: String) :
    BatteryLevelChangeListener, PowerSaveModeListener {

    constructor(context: Context) : this(context, Intent.ACTION_BATTERY_CHANGED)

    private val context = context.applicationContext ?: context
    private val callbacks = CopyOnWriteArraySet<PowerManagementCallback>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = callbacks.forEach(::notify)
    }

    private fun notify(callback: PowerManagementCallback) {
        callback.setRefreshRate(refreshRate(context))
        callback.onLowPowerChanged((context.getSystemService(Context.POWER_SERVICE) as PowerManager?)?.isPowerSaveMode ?: false)
    }

    @Synchronized
    override fun onPowerStateOn(callback: PowerManagementCallback) {
        if (callbacks.isEmpty()) context.registerReceiver(receiver, IntentFilter(action))
        callbacks.add(callback)
        notify(callback)
    }

    @Synchronized
    override fun onPowerStateOff(callback: PowerManagementCallback) {
        if (callbacks.remove(callback) && callbacks.isEmpty()) context.unregisterReceiver(receiver)
    }
}

/** A [PowerManagementHelper] on the power-save mode broadcast. */
class PowerSaveModeMonitor(context: Context) : PowerManagementHelper(context, PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
