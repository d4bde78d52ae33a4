// Stands in for the core SDK: keeps the current (resumed) activity and posts app-state events, fed by activity callbacks.
package ai.belmetor.library.tracking;

import ai.belmetor.library.core.eventbus.AppStateEvent;
import ai.belmetor.library.core.eventbus.AppStateEventBus;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import java.lang.ref.WeakReference;

public class BelmetorInternalTrackingDelegate implements Application.ActivityLifecycleCallbacks {
    private static final BelmetorInternalTrackingDelegate INSTANCE = new BelmetorInternalTrackingDelegate();
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private int startedActivities;

    public static BelmetorInternalTrackingDelegate getInstance() {
        return INSTANCE;
    }

    /** Host side (Belmetor.build): follows the activities of {@code application} from now on. */
    public synchronized void register(Application application) {
        application.unregisterActivityLifecycleCallbacks(this);
        startedActivities = 0;
        currentActivity = new WeakReference<>(null);
        application.registerActivityLifecycleCallbacks(this);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    private void clearIfCurrent(Activity activity) {
        if (currentActivity.get() == activity) currentActivity = new WeakReference<>(null);
    }

    /** Foreground when the first activity starts. */
    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) AppStateEventBus.INSTANCE.post(AppStateEvent.ForegroundAppStateEvent.INSTANCE);
    }

    /** Background when the last started activity stops. */
    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) {
            AppStateEventBus.INSTANCE.post(AppStateEvent.BackgroundAppStateEvent.INSTANCE);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        clearIfCurrent(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        clearIfCurrent(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
