/*
 * Stores values by key and reads them back, falling back to a given default.
 */
package ai.belmetor.apm.configuration;

public interface KeyValueStore {
    void put(String key, Object value);

    Object getIfInstance(String key, Object defaultValue);
}
