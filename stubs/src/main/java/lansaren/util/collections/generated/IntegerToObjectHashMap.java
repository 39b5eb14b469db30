// Stand-in for the outside package lansaren.util.collections.generated (not served by any registry): a hash map from int keys to objects on top of java.util.HashMap.
package lansaren.util.collections.generated;

import java.util.HashMap;
import java.util.Iterator;

public class IntegerToObjectHashMap<V> {
    private final HashMap<Integer, V> map = new HashMap<>();

    public V get(int key, V notFoundValue) {
        return map.containsKey(key) ? map.get(key) : notFoundValue;
    }

    public void put(int key, V value) {
        map.put(key, value);
    }

    public boolean containsKey(int key) {
        return map.containsKey(key);
    }

    public boolean remove(int key) {
        if (!map.containsKey(key)) {
            return false;
        }
        map.remove(key);
        return true;
    }

    public void clear() {
        map.clear();
    }

    public IntegerEnumeration keys() {
        Iterator<Integer> iterator = map.keySet().iterator();
        return new IntegerEnumeration() {
            @Override
            public boolean hasMoreElements() {
                return iterator.hasNext();
            }

            @Override
            public int nextIntElement() {
                return iterator.next();
            }
        };
    }
}
