// Stand-in for the outside package rtmath.containers (not served by any registry): packs a short code such as "NYSE" into a long and back.
package rtmath.containers;

/**
 * Layout: the top 4 bits hold the length (1 to 10), then one 6-bit group per char, first char
 * highest, unused groups zero. A char is stored as its code minus 32, so the chars from ' ' (32)
 * to '_' (95) fit: upper-case letters, digits, space and most punctuation. Every encoded value
 * therefore has some of its top four bits set.
 */
public final class AlphanumericUtils {
    private static final int MAX_LENGTH = 10;

    private AlphanumericUtils() {
    }

    /** Encodes 1 to 10 chars from ' ' to '_'; anything else throws IllegalArgumentException. */
    public static long fromString(CharSequence code) {
        int length = code.length();
        if (length < 1 || length > MAX_LENGTH)
            throw new IllegalArgumentException("an alphanumeric code has 1 to 10 chars: " + code);
        long value = (long) length << 60;
        for (int i = 0; i < length; i++) {
            char c = code.charAt(i);
            if (c < 32 || c > 95)
                throw new IllegalArgumentException("char '" + c + "' cannot be encoded in " + code);
            value |= (long) (c - 32) << (54 - 6 * i);
        }
        return value;
    }

    /** Appends the decoded code; a value with a length outside 1 to 10 is appended as a number. */
    public static MutableString appendAlphanumeric(MutableString out, long value) {
        int length = (int) (value >>> 60);
        if (length < 1 || length > MAX_LENGTH)
            return out.append(value);
        for (int i = 0; i < length; i++)
            out.append((char) (((value >>> (54 - 6 * i)) & 0x3F) + 32));
        return out;
    }
}
