package ai.belmetor.apm.networkinterception.v2;

/**
 * start registers the receiver when v2 interception is on; refresh registers or unregisters it to
 * follow the current settings.
 */
public interface RequestInterceptorV2 {
    void start();

    void refresh();
}
