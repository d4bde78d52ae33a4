package ai.belmetor.apm.sanitization;

import java.util.ArrayList;
import java.util.List;

/**
 * A sanitizer that executes multiple sanitizers in sequence, each one
 * operating on the output of the previous sanitizer.
 * The order of execution corresponds to the order in which sanitizers
 * were added using [addSanitizer].
 */
public final class CompositeSanitizer<T> implements Sanitizer<T> {

    private final List<Sanitizer<T>> sanitizers = new ArrayList<>();

    /**
     * Adds a sanitizer to the execution chain.
     * Sanitizers will be executed in the order they are registered.
     * The output of one sanitizer becomes the input to the next.
     *
     * @param sanitizer the sanitizer to add
     */
    public final void addSanitizer(Sanitizer<T> sanitizer) {
        // Null sanitizers are dropped, so the loop never calls through a null entry.
        if (sanitizer != null) {
            sanitizers.add(sanitizer);
        }
    }

    /**
     * Sanitizes the given value by applying all registered sanitizers in order.
     *
     * @param value the value to sanitize
     * @return the sanitized result after applying all sanitizers
     */
    @Override
    public T sanitize(T value) {
        T sanitized = value;
        for (Sanitizer<T> sanitizer : sanitizers) {
            // A null value stops the chain: later sanitizers are skipped and null is returned,
            // including for null input.
            if (sanitized == null) {
                return null;
            }
            sanitized = sanitizer.sanitize(sanitized);
        }
        return sanitized;
    }
}
