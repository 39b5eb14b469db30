// Stand-in for the outside package rtmath.containers (not served by any registry): a hash set of objects found by equals/hashCode.
package rtmath.containers;

import java.util.HashSet;

public class ObjHashSet<T> {
    private final HashSet<T> items = new HashSet<>();

    /** Adds item; returns false when an equal one is already there. */
    public boolean put(T item) {
        return items.add(item);
    }

    public boolean containsKey(T item) {
        return items.contains(item);
    }

    /** Removes item; returns false when it was not there. */
    public boolean remove(T item) {
        return items.remove(item);
    }
}
