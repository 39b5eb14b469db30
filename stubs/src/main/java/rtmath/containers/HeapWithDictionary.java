// Stand-in for the outside package rtmath.containers (not served by any registry): an array binary heap of values that can also be found and removed by key.
package rtmath.containers;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The top is the value the comparator ranks first (the smallest). Values sit in one array with
 * the children of slot i at 2i+1 and 2i+2; HeapHelper.getValues hands out that array. Keys are
 * found by equals/hashCode, so two keys with the same content are the same key. Values the
 * comparator ranks equal come out in the order they were added.
 */
public class HeapWithDictionary<V, K> {
    private final Comparator<? super V> comparator;
    private final HashMap<K, Integer> slotOfKey = new HashMap<>();
    private Object[] values = new Object[16];
    private Object[] keys = new Object[16];
    private long[] arrivals = new long[16];
    private long nextArrival;
    private int count;

    public HeapWithDictionary(Comparator<? super V> comparator) {
        this.comparator = comparator;
    }

    /** Adds value under key; returns false and changes nothing when the key is already there. */
    public boolean add(V value, K key) {
        if (slotOfKey.containsKey(key))
            return false;
        if (count == values.length) {
            values = Arrays.copyOf(values, count * 2);
            keys = Arrays.copyOf(keys, count * 2);
            arrivals = Arrays.copyOf(arrivals, count * 2);
        }
        place(count, value, key, nextArrival++);
        count++;
        siftUp(count - 1);
        return true;
    }

    /** Removes the value under key; returns false when the key is not there. */
    public boolean remove(K key) {
        Integer slot = slotOfKey.get(key);
        if (slot == null)
            return false;
        removeAt(slot);
        return true;
    }

    /** Removes and returns the top value, or null when empty. */
    public V pop() {
        if (count == 0)
            return null;
        V top = value(0);
        removeAt(0);
        return top;
    }

    /** The top value, or null when empty. */
    public V peekValue() {
        return count == 0 ? null : value(0);
    }

    public V getValue(K key, V defaultValue) {
        Integer slot = slotOfKey.get(key);
        return slot == null ? defaultValue : value(slot);
    }

    public boolean containsKey(K key) {
        return slotOfKey.containsKey(key);
    }

    public int getCount() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    Object[] values() {
        return values;
    }

    @SuppressWarnings("unchecked")
    private V value(int slot) {
        return (V) values[slot];
    }

    @SuppressWarnings("unchecked")
    private void place(int slot, Object value, Object key, long arrival) {
        values[slot] = value;
        keys[slot] = key;
        arrivals[slot] = arrival;
        slotOfKey.put((K) key, slot);
    }

    private void removeAt(int slot) {
        slotOfKey.remove(keys[slot]);
        count--;
        if (slot != count) {
            place(slot, values[count], keys[count], arrivals[count]);
            values[count] = null;
            keys[count] = null;
            siftDown(slot);
            siftUp(slot);
        } else {
            values[count] = null;
            keys[count] = null;
        }
    }

    private void siftUp(int slot) {
        while (slot > 0) {
            int parent = (slot - 1) / 2;
            if (compare(slot, parent) >= 0)
                break;
            swap(slot, parent);
            slot = parent;
        }
    }

    private void siftDown(int slot) {
        while (true) {
            int best = slot;
            int left = 2 * slot + 1;
            int right = left + 1;
            if (left < count && compare(left, best) < 0)
                best = left;
            if (right < count && compare(right, best) < 0)
                best = right;
            if (best == slot)
                return;
            swap(slot, best);
            slot = best;
        }
    }

    private int compare(int a, int b) {
        int result = comparator.compare(value(a), value(b));
        return result != 0 ? result : Long.compare(arrivals[a], arrivals[b]);
    }

    private void swap(int a, int b) {
        Object value = values[a];
        Object key = keys[a];
        long arrival = arrivals[a];
        place(a, values[b], keys[b], arrivals[b]);
        place(b, value, key, arrival);
    }
}
