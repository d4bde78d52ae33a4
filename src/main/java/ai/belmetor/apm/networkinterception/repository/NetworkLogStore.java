/*
 * Declares a holder for two swappable parts of network logging: the listener for network logs and
 * an asynchronous sanitizer typed for network log snapshots, each with a getter and setter.
 */
package ai.belmetor.apm.networkinterception.repository;

import ai.belmetor.apm.sanitization.AsyncSanitizer;
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogListener;
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogSnapshot;

public interface NetworkLogStore {
    NetworkLogListener getNetworkLogListener();
    void setNetworkLogListener(NetworkLogListener networkLogListener);
    
    AsyncSanitizer<NetworkLogSnapshot> getSanitizer();
    void setSanitizer(AsyncSanitizer<NetworkLogSnapshot> value);
}
