// Stand-in for the outside package rtmath.containers.generated (not served by any registry): a mutable pair of two decimals held in longs.
package rtmath.containers.generated;

public class DecimalLongDecimalLongPair {
    private long first;
    private long second;

    public long getFirst() {
        return first;
    }

    public void setFirst(long first) {
        this.first = first;
    }

    public long getSecond() {
        return second;
    }

    public void setSecond(long second) {
        this.second = second;
    }
}
