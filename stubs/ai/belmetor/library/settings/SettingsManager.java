// Stands in for the core SDK: the core settings the host sets (app token, current platform).
package ai.belmetor.library.settings;

import android.content.Context;

public class SettingsManager {
    /** Native Android. */
    public static final int PLATFORM_ANDROID = 2;
    private static final SettingsManager INSTANCE = new SettingsManager();
    private volatile String appToken;
    private volatile int currentPlatform = PLATFORM_ANDROID;

    public static SettingsManager getInstance() {
        return INSTANCE;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public int getCurrentPlatform() {
        return currentPlatform;
    }

    public void setCurrentPlatform(int currentPlatform) {
        this.currentPlatform = currentPlatform;
    }

    public int getEarlyCurrentPlatform(Context context) {
        return currentPlatform;
    }
}
