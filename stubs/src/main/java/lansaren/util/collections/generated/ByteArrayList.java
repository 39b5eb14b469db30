// Stand-in for the outside package lansaren.util.collections.generated (not served by any registry): a growable list of primitive byte values.
package lansaren.util.collections.generated;

import java.util.Arrays;

public class ByteArrayList {
    private byte[] elements = new byte[16];
    private int size;

    public void add(byte value) {
        if (size == elements.length) {
            elements = Arrays.copyOf(elements, size * 2);
        }
        elements[size++] = value;
    }

    public byte get(int index) {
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
