// Stand-in for the outside package rtmath.containers (not served by any registry): a reusable one-byte-per-char string, equal to another BinaryAsciiString with the same bytes.
package rtmath.containers;

import java.util.Arrays;

public class BinaryAsciiString implements CharSequence {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private byte[] bytes = new byte[16];
    private int length;

    public BinaryAsciiString() {
    }

    public BinaryAsciiString(CharSequence value) {
        assign(value);
    }

    public BinaryAsciiString clear() {
        length = 0;
        return this;
    }

    /** Replaces the text; null leaves it empty. Each char keeps only its low 8 bits. */
    public BinaryAsciiString assign(CharSequence value) {
        if (value == this)
            return this;
        length = 0;
        return value == null ? this : append(value);
    }

    /** Replaces the text with the number in decimal. */
    public BinaryAsciiString assign(long value) {
        length = 0;
        return append(value);
    }

    public BinaryAsciiString assign(UUID value) {
        length = 0;
        return append(value);
    }

    public BinaryAsciiString append(CharSequence value) {
        if (value == null)
            return append("null");
        int n = value.length();
        ensureCapacity(length + n);
        for (int i = 0; i < n; i++)
            bytes[length++] = (byte) value.charAt(i);
        return this;
    }

    public BinaryAsciiString append(char value) {
        ensureCapacity(length + 1);
        bytes[length++] = (byte) value;
        return this;
    }

    /** Appends the byte itself as one char. */
    public BinaryAsciiString append(byte value) {
        ensureCapacity(length + 1);
        bytes[length++] = value;
        return this;
    }

    /** Appends the number in decimal. */
    public BinaryAsciiString append(long value) {
        return append(Long.toString(value));
    }

    public BinaryAsciiString append(UUID value) {
        return append(value.toString());
    }

    /** Appends the number as unsigned upper-case hex without leading zeros ("0" for zero). */
    public BinaryAsciiString appendFastHex(long value) {
        int digits = Math.max(1, (67 - Long.numberOfLeadingZeros(value)) / 4);
        ensureCapacity(length + digits);
        for (int shift = (digits - 1) * 4; shift >= 0; shift -= 4)
            bytes[length++] = (byte) HEX[(int) (value >>> shift) & 0xF];
        return this;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public char charAt(int index) {
        if (index < 0 || index >= length)
            throw new IndexOutOfBoundsException(index);
        return (char) (bytes[index] & 0xFF);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        if (start < 0 || end > length || start > end)
            throw new IndexOutOfBoundsException();
        BinaryAsciiString result = new BinaryAsciiString();
        result.ensureCapacity(end - start);
        System.arraycopy(bytes, start, result.bytes, 0, end - start);
        result.length = end - start;
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BinaryAsciiString))
            return false;
        BinaryAsciiString that = (BinaryAsciiString) other;
        return Arrays.equals(bytes, 0, length, that.bytes, 0, that.length);
    }

    @Override
    public int hashCode() {
        return CharSequenceUtils.hashCode(this);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            text.append(charAt(i));
        return text.toString();
    }

    private void ensureCapacity(int capacity) {
        if (capacity > bytes.length)
            bytes = Arrays.copyOf(bytes, Math.max(capacity, bytes.length * 2));
    }
}
