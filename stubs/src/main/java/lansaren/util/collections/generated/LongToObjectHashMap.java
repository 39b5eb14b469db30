// Stand-in for the outside package lansaren.util.collections.generated (not served by any registry): a hash map from long keys to objects on top of java.util.HashMap.
package lansaren.util.collections.generated;

import java.util.HashMap;

public class LongToObjectHashMap<V> {
    private final HashMap<Long, V> map = new HashMap<>();

    public V get(long key, V notFoundValue) {
        return map.containsKey(key) ? map.get(key) : notFoundValue;
    }

    public void put(long key, V value) {
        map.put(key, value);
    }
}
