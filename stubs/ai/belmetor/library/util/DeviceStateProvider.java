// Stands in for the core SDK: device facts.
package ai.belmetor.library.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public final class DeviceStateProvider {
    private DeviceStateProvider() {
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }
}
