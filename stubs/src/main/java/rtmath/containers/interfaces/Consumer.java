// Stand-in for the outside package rtmath.containers.interfaces (not served by any registry): a callback taking one value.
package rtmath.containers.interfaces;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T value);
}
