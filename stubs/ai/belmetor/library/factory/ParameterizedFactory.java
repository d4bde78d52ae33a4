// Stands in for the core SDK: creates a product (first type argument) from a parameter (second).
package ai.belmetor.library.factory;

public interface ParameterizedFactory<T, P> {
    T create(P param);
}
