package ai.belmetor.apm.screenrendering.manager;

import ai.belmetor.apm.configuration.cp.RefreshRateCallback;

import android.view.Window;

/**
 * Start/stop and pause/resume are separate pairs; observeWindow binds one window to a callback.
 */
public interface ScreenRefreshRateManager {
    void startMonitoring();
    void stopMonitoring();
    void pause();
    void resume();
    void observeWindow(Window window, RefreshRateCallback callback);
}
