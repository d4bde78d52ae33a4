/*
 * Keeps a fixed set of two key names, built once when the class loads and read through a static
 * getter.
 */
package ai.belmetor.apm.networkinterception.configuration;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class ExcludedKeys {
    private static final Set<String> excludedKeys = SetsKt.setOf(
            "application_token",
            "uuid"
    );

    /**
     * Returns the same shared set on every call, not a copy.
     */
    public static Set<String> getExcludedKeys() {
        return excludedKeys;
    }
}
