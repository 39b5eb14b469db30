// Stand-in for the outside package rtmath.containers.generated (not served by any registry): a map from long to boolean that gives a default value for a missing key.
package rtmath.containers.generated;

import java.util.HashMap;

public class LongToBoolHashMap {
    private final boolean defaultValue;
    private final HashMap<Long, Boolean> entries = new HashMap<>();

    public LongToBoolHashMap(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value under key, or the default value given to the constructor. */
    public boolean get(long key) {
        Boolean value = entries.get(key);
        return value == null ? defaultValue : value;
    }

    public void set(long key, boolean value) {
        entries.put(key, value);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void clear() {
        entries.clear();
    }
}
