// Stand-in for the outside package rtmath.containers.generated (not served by any registry): a mutable pair of a long and a decimal held in a long.
package rtmath.containers.generated;

public class LongDecimalLongPair {
    private long first;
    private long second;

    public LongDecimalLongPair init(long first, long second) {
        this.first = first;
        this.second = second;
        return this;
    }

    public long getFirst() {
        return first;
    }

    /** The decimal, as its long bits. */
    public long getSecond() {
        return second;
    }

    public void setSecond(long second) {
        this.second = second;
    }
}
