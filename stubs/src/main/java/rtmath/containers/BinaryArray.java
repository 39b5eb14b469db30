// Stand-in for the outside package rtmath.containers (not served by any registry): a growable, reusable array of bytes.
package rtmath.containers;

import java.util.Arrays;

import rtmath.containers.interfaces.BinaryArrayReadOnly;

public class BinaryArray implements BinaryArrayReadOnly {
    private byte[] bytes = new byte[16];
    private int size;

    public BinaryArray clear() {
        size = 0;
        return this;
    }

    /** Appends the bytes of source; null appends nothing. */
    public BinaryArray append(BinaryArrayReadOnly source) {
        if (source == null)
            return this;
        int n = source.size();
        if (size + n > bytes.length)
            bytes = Arrays.copyOf(bytes, Math.max(size + n, bytes.length * 2));
        for (int i = 0; i < n; i++)
            bytes[size++] = source.get(i);
        return this;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public byte get(int index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException(index);
        return bytes[index];
    }
}
