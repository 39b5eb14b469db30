// Stand-in for the outside package rtmath.containers (not served by any registry): a doubly linked list in arrays whose int keys stay valid while other items come and go.
package rtmath.containers;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Each item lives in a slot of the backing arrays and its key is that slot's index (0 or more),
 * which does not change until the item is removed; a freed slot is reused by a later add.
 * Methods that give a key return -1 when there is none.
 */
public class BufferedLinkedList<T> implements Iterable<T> {
    private Object[] items;
    private int[] next;
    private int[] prev;
    private boolean[] used;
    private int[] freeKeys;
    private int freeCount;
    private int slots;
    private int first = -1;
    private int last = -1;
    private int count;

    public BufferedLinkedList() {
        this(16);
    }

    public BufferedLinkedList(int capacity) {
        capacity = Math.max(capacity, 1);
        items = new Object[capacity];
        next = new int[capacity];
        prev = new int[capacity];
        used = new boolean[capacity];
        freeKeys = new int[capacity];
    }

    public int getCount() {
        return count;
    }

    public int getFirstKey() {
        return first;
    }

    public int getLastKey() {
        return last;
    }

    /** The key after key, or -1 at the end. */
    public int next(int key) {
        return next[key];
    }

    /** The key before key, or -1 at the start. */
    public int prev(int key) {
        return prev[key];
    }

    public boolean containsKey(int key) {
        return key >= 0 && key < slots && used[key];
    }

    @SuppressWarnings("unchecked")
    public T getElementByKey(int key) {
        return (T) items[key];
    }

    /** The first item, or null when the list is empty. */
    public T getFirst() {
        return first < 0 ? null : getElementByKey(first);
    }

    public int addFirst(T item) {
        return link(item, -1, first);
    }

    public int addLast(T item) {
        return link(item, last, -1);
    }

    /** Inserts item just before the item with the given key and returns the new key. */
    public int addBefore(int key, T item) {
        if (!containsKey(key))
            throw new IllegalArgumentException("no item with key " + key);
        return link(item, prev[key], key);
    }

    /** Removes the item with the given key; throws when there is none. */
    public void remove(int key) {
        if (!containsKey(key))
            throw new IllegalArgumentException("no item with key " + key);
        if (prev[key] >= 0)
            next[prev[key]] = next[key];
        else
            first = next[key];
        if (next[key] >= 0)
            prev[next[key]] = prev[key];
        else
            last = prev[key];
        items[key] = null;
        used[key] = false;
        freeKeys[freeCount++] = key;
        count--;
    }

    public void removeFirst() {
        remove(first);
    }

    public void clear() {
        Arrays.fill(items, 0, slots, null);
        Arrays.fill(used, 0, slots, false);
        slots = 0;
        freeCount = 0;
        first = -1;
        last = -1;
        count = 0;
    }

    /** Walks the items from first to last. */
    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int key = first;

            @Override
            public boolean hasNext() {
                return key >= 0;
            }

            @Override
            public T next() {
                if (key < 0)
                    throw new NoSuchElementException();
                T item = getElementByKey(key);
                key = BufferedLinkedList.this.next[key];
                return item;
            }
        };
    }

    private int link(T item, int before, int after) {
        int key;
        if (freeCount > 0) {
            key = freeKeys[--freeCount];
        } else {
            if (slots == items.length)
                grow();
            key = slots++;
        }
        items[key] = item;
        used[key] = true;
        prev[key] = before;
        next[key] = after;
        if (before >= 0)
            next[before] = key;
        else
            first = key;
        if (after >= 0)
            prev[after] = key;
        else
            last = key;
        count++;
        return key;
    }

    private void grow() {
        int capacity = items.length * 2;
        items = Arrays.copyOf(items, capacity);
        next = Arrays.copyOf(next, capacity);
        prev = Arrays.copyOf(prev, capacity);
        used = Arrays.copyOf(used, capacity);
        freeKeys = Arrays.copyOf(freeKeys, capacity);
    }
}
