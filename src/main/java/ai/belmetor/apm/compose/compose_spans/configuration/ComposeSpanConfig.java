/*
 * Contract for compose span settings, covering feature and SDK switches, span count and duration
 * limits, frame and nested flags, and reset. Some settings expose only a setter or only a getter.
 */
package ai.belmetor.apm.compose.compose_spans.configuration;

public interface ComposeSpanConfig {

    boolean isFeatureEnabled();

    void setFeatureEnabled(boolean featureEnabled);

    void setSdkEnabled(boolean sdkEnabled);

    boolean isSdkEnabled();

    void setCompositionTrackingEnabled(boolean compositionTracking);

    int getMaxSpans();

    void setMaxSpans(int maxSpans);

    int getMinSpanDuration();

    void setMinSpanDuration(int minSpanDuration);

    boolean isFrameTrackingEnabled();

    void setFrameTrackingEnabled(boolean frameTrackingEnabled);

    boolean isNestedSpansEnabled();

    boolean getEnabled();

    void reset();
}
