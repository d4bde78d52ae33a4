/*
 * Declares an int state that can be set, read, cleared and released.
 */
package ai.belmetor.apm.configuration;

public interface StateController {
    void clearState();
    void setState(int state);
    int getState();

    void release();
}
