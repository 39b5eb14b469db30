// Stand-in for the outside package rtmath.containers.generated (not served by any registry): a map from long to object whose entries sit in numbered slots.
package rtmath.containers.generated;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Entries take slots 0, 1, 2... in the order their keys are set. locateOrReserve gives the slot of
 * a key, or for a missing key the next free slot, which equals getReservedSpace(); setKeyAt on that
 * slot adds the key.
 */
public class LongToObjHashMap<T> {
    private final T defaultValue;
    private final HashMap<Long, Integer> slots = new HashMap<>();
    private final ArrayList<T> values = new ArrayList<>();

    public LongToObjHashMap(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public long locateOrReserve(long key) {
        Integer slot = slots.get(key);
        return slot == null ? values.size() : slot;
    }

    /** The slot a missing key is given next. */
    public long getReservedSpace() {
        return values.size();
    }

    /** Puts key in slot, which is either its own slot or the reserved one. */
    public void setKeyAt(long slot, long key) {
        if (slot == values.size())
            values.add(defaultValue);
        else if (slot < 0 || slot > values.size())
            throw new IndexOutOfBoundsException("slot " + slot);
        slots.put(key, (int) slot);
    }

    public T getValueAt(long slot) {
        return values.get((int) slot);
    }

    public void setValueAt(long slot, T value) {
        values.set((int) slot, value);
    }
}
