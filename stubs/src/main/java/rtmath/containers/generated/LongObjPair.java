// Stand-in for the outside package rtmath.containers.generated (not served by any registry): a mutable pair of a long and an object.
package rtmath.containers.generated;

public class LongObjPair<T> {
    private long first;
    private T second;

    public LongObjPair() {
    }

    public LongObjPair(long first, T second) {
        init(first, second);
    }

    public LongObjPair<T> init(long first, T second) {
        this.first = first;
        this.second = second;
        return this;
    }

    public long getFirst() {
        return first;
    }

    public void setFirst(long first) {
        this.first = first;
    }

    public T getSecond() {
        return second;
    }

    public void setSecond(T second) {
        this.second = second;
    }
}
