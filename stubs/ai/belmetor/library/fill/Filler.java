// Stands in for the core SDK: fills a target from a source.
package ai.belmetor.library.fill;

public interface Filler<T, S> {
    void fill(T target, S source);
}
