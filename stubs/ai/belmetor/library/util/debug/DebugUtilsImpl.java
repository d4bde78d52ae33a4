// Stands in for the core SDK: debug mode read from the app's debuggable flag.
package ai.belmetor.library.util.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DebugUtilsImpl implements DebugUtils {
    private final Context context;

    public DebugUtilsImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isInDebugMode() {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
