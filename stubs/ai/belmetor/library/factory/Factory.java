// Stands in for the core SDK: creates a product.
package ai.belmetor.library.factory;

public interface Factory<T> {
    T create();
}
