/*
 * Declares the session sync triggers, plain or forced, and the check.
 */
package ai.belmetor.apm.sync;

public interface SyncController {
    void syncIfRequired();
    void syncIfNeeded(boolean force);
    boolean shouldSync();

}
