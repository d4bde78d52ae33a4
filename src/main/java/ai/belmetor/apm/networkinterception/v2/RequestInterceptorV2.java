package ai.belmetor.apm.networkinterception.v2;

/**
 * Only on/off switching is exposed; callers cannot query the current state through this interface.
 */
public interface RequestInterceptorV2 {
    void enable();

    void disable();
}
