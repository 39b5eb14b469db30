// Stand-in for the outside package lansaren.util.collections.generated (not served by any registry): a growable list of primitive long values.
package lansaren.util.collections.generated;

import java.util.Arrays;

public class LongArrayList {
    private long[] elements = new long[16];
    private int size;

    public void add(long value) {
        if (size == elements.length) {
            elements = Arrays.copyOf(elements, size * 2);
        }
        elements[size++] = value;
    }

    public long get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        return elements[index];
    }

    public void clear() {
        size = 0;
    }
}
