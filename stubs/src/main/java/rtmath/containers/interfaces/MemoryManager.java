// Stand-in for the outside package rtmath.containers.interfaces (not served by any registry): a pool that hands out objects and takes them back.
package rtmath.containers.interfaces;

public interface MemoryManager<T> {
    T getNew();

    void delete(T item);

    /** Makes the pooled objects and arrays of them. */
    interface Creator<T> {
        T create();

        T[] create(int size);
    }
}
