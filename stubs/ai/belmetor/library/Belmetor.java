// Stands in for the core SDK: the SDK entry point that a host builds.
package ai.belmetor.library;

import ai.belmetor.library.internal.storage.cache.db.DatabaseManager;
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate;
import android.app.Application;
import android.content.Context;

public final class Belmetor {
    private static volatile Context applicationContext;
    private static volatile boolean built;

    private Belmetor() {
    }

    /**
     * Host side: initialises the database, the current-activity tracking and the app-state events
     * (Foreground when the first activity starts, Background when the last one stops).
     */
    public static synchronized void build(Application application) {
        applicationContext = application.getApplicationContext();
        DatabaseManager.init(application);
        BelmetorInternalTrackingDelegate.getInstance().register(application);
        built = true;
    }

    public static boolean isBuilt() {
        return built;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
