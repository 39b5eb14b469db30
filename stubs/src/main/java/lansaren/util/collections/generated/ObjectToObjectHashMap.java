// Stand-in for the outside package lansaren.util.collections.generated (not served by any registry): a hash map between objects on top of java.util.HashMap.
package lansaren.util.collections.generated;

import java.util.Collection;
import java.util.HashMap;

public class ObjectToObjectHashMap<K, V> {
    // Keys are compared with equals/hashCode and must not change while they are in the map.
    private final HashMap<K, V> map = new HashMap<>();

    public V get(K key, V notFoundValue) {
        return map.containsKey(key) ? map.get(key) : notFoundValue;
    }

    public void put(K key, V value) {
        map.put(key, value);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public boolean remove(K key) {
        if (!map.containsKey(key)) {
            return false;
        }
        map.remove(key);
        return true;
    }

    // Returns the removed value, or notFoundValue when the key is absent.
    public V remove(K key, V notFoundValue) {
        return map.containsKey(key) ? map.remove(key) : notFoundValue;
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    // Adds every value to the destination; the map is left unchanged.
    public void copyTo(Collection<? super V> destination) {
        destination.addAll(map.values());
    }
}
