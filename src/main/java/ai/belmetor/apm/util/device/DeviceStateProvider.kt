/*
 * Declares the device readings a trace records and reads them from Android services. Battery comes
 * from the sticky battery broadcast, power-save mode from PowerManager, orientation from the
 * activity's configuration, and refresh rate from the default display. The top-level refreshRate
 * function is shared with PowerManagementHelper.
 */
package ai.belmetor.apm.util.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.os.PowerManager
import android.view.Display

/** The device state a trace records: battery, power-save mode, orientation and refresh rate. */
interface DeviceStateProvider {
    /** Battery level in percent, -1 when unknown. */
    fun getBatteryLevel(context: Context): Int

    fun isPowerSaveModeEnabled(context: Context): Boolean

    fun getScreenOrientation(activity: Activity?): String?

    /** The default display's refresh rate in Hz. */
    fun getRefreshRate(context: Context): Int
}

/** The hub's name for a [DeviceStateProvider]. */
interface DeviceInfoProvider : DeviceStateProvider

class DeviceInfoProviderImpl : DeviceInfoProvider {
    override fun getBatteryLevel(context: Context): Int {
        // A null receiver registers nothing and only returns the last sticky battery intent; null
        // means none exists.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
        val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Integer percent: level 37 on scale 50 gives 74. A missing extra or a non-positive scale
        // gives -1.
        return if (level < 0 || scale <= 0) -1 else level * 100 / scale
    }

    override fun isPowerSaveModeEnabled(context: Context) =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager?)?.isPowerSaveMode ?: false

    /**
     * A null activity or any other orientation value gives null.
     */
    override fun getScreenOrientation(activity: Activity?) = when (activity?.resources?.configuration?.orientation) {
        Configuration.ORIENTATION_PORTRAIT -> "portrait"
        Configuration.ORIENTATION_LANDSCAPE -> "landscape"
        else -> null
    }

    override fun getRefreshRate(context: Context) = refreshRate(context)
}

/**
 * Truncates, so 59.94 Hz gives 59; a missing display service or display gives 0.
 */
internal fun refreshRate(context: Context): Int =
    (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager?)
        ?.getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate?.toInt() ?: 0
