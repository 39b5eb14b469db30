// Stand-in for the outside package rtmath.containers (not served by any registry): comparisons and checks on any CharSequence.
package rtmath.containers;

public final class CharSequenceUtils {
    private CharSequenceUtils() {
    }

    /** True when both hold the same chars, whatever their classes; two nulls are equal. */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b)
            return true;
        if (a == null || b == null || a.length() != b.length())
            return false;
        for (int i = 0; i < a.length(); i++) {
            if (a.charAt(i) != b.charAt(i))
                return false;
        }
        return true;
    }

    /** True when every char is below 128; null has no chars, so it counts as ASCII. */
    public static boolean isAscii(CharSequence value) {
        if (value == null)
            return true;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) >= 128)
                return false;
        }
        return true;
    }

    /** The same hash as String gives for the same chars. */
    static int hashCode(CharSequence value) {
        int hash = 0;
        for (int i = 0; i < value.length(); i++)
            hash = 31 * hash + value.charAt(i);
        return hash;
    }
}
