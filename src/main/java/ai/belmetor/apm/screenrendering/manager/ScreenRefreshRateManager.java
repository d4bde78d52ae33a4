package ai.belmetor.apm.screenrendering.manager;

import ai.belmetor.apm.configuration.cp.RefreshRateCallback;

import android.view.Window;

/**
 * Starts frame capture when enabled, re-reads the switch on a state change, stops on stop; the
 * refresh rate of a window goes to the callback.
 */
public interface ScreenRefreshRateManager {
    void startFeature();
    void start();
    void onFeatureStateChanged();
    void stop();
    void fetchRefreshRate(Window window, RefreshRateCallback callback);
}
