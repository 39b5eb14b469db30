// Stand-in for the outside package rtmath.containers.generated (not served by any registry): a map between decimals held in longs that gives a default value for a missing key.
package rtmath.containers.generated;

import java.util.HashMap;

/** Keys are compared by their long bits, so two encodings of the same number are two keys. */
public class DecimalLongToDecimalLongHashMap {
    private final long defaultValue;
    private final HashMap<Long, Long> entries = new HashMap<>();

    public DecimalLongToDecimalLongHashMap(long defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value under key, or the default value given to the constructor. */
    public long get(long key) {
        Long value = entries.get(key);
        return value == null ? defaultValue : value;
    }

    public void set(long key, long value) {
        entries.put(key, value);
    }

    /** Removes key; returns false when it was not there. */
    public boolean remove(long key) {
        return entries.remove(key) != null;
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
    }
}
