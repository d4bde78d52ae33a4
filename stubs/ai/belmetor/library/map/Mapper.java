// Stands in for the core SDK: maps one value to another.
package ai.belmetor.library.map;

public interface Mapper<I, O> {
    O map(I from);
}
