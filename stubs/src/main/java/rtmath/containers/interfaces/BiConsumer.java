// Stand-in for the outside package rtmath.containers.interfaces (not served by any registry): a callback taking two values.
package rtmath.containers.interfaces;

@FunctionalInterface
public interface BiConsumer<T, U> {
    void accept(T first, U second);
}
