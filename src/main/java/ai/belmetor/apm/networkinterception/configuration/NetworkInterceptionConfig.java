package ai.belmetor.apm.networkinterception.configuration;

import java.util.Set;

public interface NetworkInterceptionConfig {
    void setCaptureEnabled(boolean enabled);

    void setRequestBodyEnabled(boolean enabled);

    void setResponseBodyEnabled(boolean enabled);

    void reset();

    boolean isRequestBodyEnabled();

    boolean isResponseBodyEnabled();

    boolean isNetworkLogsEnabled();

    boolean isEnabled();

    boolean isTracingEnabled();

    boolean isSanitizationEnabled();

    void applyDefaults();

    /**
     * Raw Set, so element types are unchecked here; callers of the getter and setter must agree on
     * what entries hold.
     */
    Set getIgnoredKeys();
    void setIgnoredKeys(Set value);
}
