// Stand-in for the outside package rtmath.containers.interfaces (not served by any registry): a list that can only be read.
package rtmath.containers.interfaces;

public interface ListReadOnly<T> {
    int size();

    T get(int index);
}
