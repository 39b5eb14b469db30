// Stand-in for the outside package rtmath.containers (not served by any registry): a hash map that gives a default value for a missing key and can be walked by index.
package rtmath.containers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Entries sit in two lists with a hash index over the keys; removing an entry moves the last one
 * into its place. getFirst/getNext/getValueAt walk the entries by that position; the walk is only
 * valid while the map is not changed.
 */
public class ObjToObjHashMap<K, V> {
    private final V defaultValue;
    private final HashMap<K, Integer> positions = new HashMap<>();
    private final ArrayList<K> keys = new ArrayList<>();
    private final ArrayList<V> values = new ArrayList<>();

    public ObjToObjHashMap(V defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value under key, or the default value given to the constructor. */
    public V get(K key) {
        Integer position = positions.get(key);
        return position == null ? defaultValue : values.get(position);
    }

    public boolean containsKey(K key) {
        return positions.containsKey(key);
    }

    /** Stores value under key, replacing any value already there. */
    public void set(K key, V value) {
        Integer position = positions.get(key);
        if (position != null) {
            values.set(position, value);
        } else {
            positions.put(key, keys.size());
            keys.add(key);
            values.add(value);
        }
    }

    /** Removes key; returns false when it was not there. */
    public boolean remove(K key) {
        Integer position = positions.remove(key);
        if (position == null)
            return false;
        int last = keys.size() - 1;
        if (position != last) {
            keys.set(position, keys.get(last));
            values.set(position, values.get(last));
            positions.put(keys.get(position), position);
        }
        keys.remove(last);
        values.remove(last);
        return true;
    }

    public void clear() {
        positions.clear();
        keys.clear();
        values.clear();
    }

    /** The position of the first entry, or -1 when empty. */
    public long getFirst() {
        return keys.isEmpty() ? -1 : 0;
    }

    /** The position after position, or -1 after the last entry. */
    public long getNext(long position) {
        return position + 1 < keys.size() ? position + 1 : -1;
    }

    public V getValueAt(long position) {
        return values.get((int) position);
    }
}
