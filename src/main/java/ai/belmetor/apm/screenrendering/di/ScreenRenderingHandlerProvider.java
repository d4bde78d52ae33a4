/*
 * Lazily creates one RenderingHandlerProvider, guarded by a lock on the singleton, and returns its
 * Handler.
 */
package ai.belmetor.apm.screenrendering.di;

import android.os.Handler;

public final class ScreenRenderingHandlerProvider {

    private static RenderingHandlerProvider instance = null;

    public final static ScreenRenderingHandlerProvider INSTANCE = new ScreenRenderingHandlerProvider();

    private ScreenRenderingHandlerProvider() {
    }

    public static Handler getHandler() {
        // Locking on INSTANCE means concurrent first calls create only one provider, and later
        // calls reuse the stored provider.
        synchronized (INSTANCE) {
            RenderingHandlerProvider localInstance = instance;
            if (localInstance == null) {
                localInstance = new RenderingHandlerProvider();
            }
            instance = localInstance;
            return localInstance.getHandler();
        }
    }
}
