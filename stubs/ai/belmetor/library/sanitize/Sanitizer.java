// Stands in for the core SDK: returns the sanitized item, or null to reject it.
package ai.belmetor.library.sanitize;

public interface Sanitizer<T> {
    T sanitize(T item);
}
