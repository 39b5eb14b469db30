// Stand-in for the outside package lansaren.util.collections.generated (not served by any registry): a growable list of primitive int values.
package lansaren.util.collections.generated;

import java.util.Arrays;

public class IntegerArrayList {
    private int[] elements = new int[16];
    private int size;

    public void add(int value) {
        if (size == elements.length) {
            elements = Arrays.copyOf(elements, size * 2);
        }
        elements[size++] = value;
    }

    public int get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        return elements[index];
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }
}
