package ai.belmetor.apm.networkinterception.configuration;

import java.util.Set;

public interface NetworkInterceptionConfigurations {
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

    Set<String> getIgnoredKeys();
    void setIgnoredKeys(Set<String> value);
}
