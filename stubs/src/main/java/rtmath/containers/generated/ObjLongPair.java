// Stand-in for the outside package rtmath.containers.generated (not served by any registry): a mutable pair of an object and a long.
package rtmath.containers.generated;

public class ObjLongPair<T> {
    private T first;
    private long second;

    public ObjLongPair<T> init(T first, long second) {
        this.first = first;
        this.second = second;
        return this;
    }

    public T getFirst() {
        return first;
    }

    public long getSecond() {
        return second;
    }
}
