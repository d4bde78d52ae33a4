// Stands in for the core SDK: parses one value into another.
package ai.belmetor.library.parse;

public interface Parser<I, O> {
    O parse(I from);
}
