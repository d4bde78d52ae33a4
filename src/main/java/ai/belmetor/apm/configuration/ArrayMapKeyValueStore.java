/*
 * Keeps key-value pairs in an in-memory ArrayMap and returns a stored value only when it matches
 * the default's type.
 */
package ai.belmetor.apm.configuration;

import androidx.collection.ArrayMap;

import java.util.Map;

public class ArrayMapKeyValueStore implements KeyValueStore {
    private Map store = new ArrayMap();

    @Override
    public void put(String key, Object value) {
        store.put(key, value);
    }

    @Override
    public Object getIfInstance(String key, Object defaultValue) {
        Object value = store.get(key);
        // The check tests whether the default is an instance of the stored value's class. A null
        // default therefore yields null, and a missing key yields the default.
        if (value != null && !value.getClass().isInstance(defaultValue)) {
            value = defaultValue;
        }

        if (value != null) return value;
        return defaultValue;
    }
}
