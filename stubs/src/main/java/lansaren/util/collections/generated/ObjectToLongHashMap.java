// Stand-in for the outside package lansaren.util.collections.generated (not served by any registry): a hash map from objects to long values on top of java.util.HashMap.
package lansaren.util.collections.generated;

import java.util.HashMap;

public class ObjectToLongHashMap<K> {
    // Keys are compared with equals/hashCode and must not change while they are in the map.
    private final HashMap<K, Long> map = new HashMap<>();

    public void put(K key, long value) {
        map.put(key, value);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    // Returns the removed value, or notFoundValue when the key is absent.
    public long remove(K key, long notFoundValue) {
        Long value = map.remove(key);
        return value == null ? notFoundValue : value;
    }
}
