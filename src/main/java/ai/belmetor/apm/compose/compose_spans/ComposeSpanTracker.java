/*
 * Contract for starting, stopping, enabling and disabling a compose span tracker.
 */
package ai.belmetor.apm.compose.compose_spans;

public interface ComposeSpanTracker {

    void stop();

    void start();

    void setEnabled(boolean enabled);
}
