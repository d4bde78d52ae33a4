/*
 * Local switches and ignored keys for network interception; the setters store flags, while each
 * is-check combines them with the APM settings to decide whether a feature runs.
 */
package ai.belmetor.apm.networkinterception.configuration;

import java.util.Set;

public interface NetworkInterceptionConfigurations {
    void setKeywordSanitizationEnabled(boolean enabled);

    void setNetworkSpansEnabled(boolean enabled);

    void setCpNativeInterceptionEnabled(boolean enabled);

    void reset();

    boolean isNetworkSpansEnabled();

    boolean isCpNativeInterceptionEnabled();

    boolean isNetworkLogsEnabled();

    boolean isGrpcEnabled();

    boolean isTracingEnabled();

    boolean isSanitizationEnabled();

    void applyDefaults();

    Set<String> getIgnoredKeys();
    void setIgnoredKeys(Set<String> value);
}
