// Stand-in for the outside package com.epam.deltix.dfp (not served by any registry): a decimal floating-point number held in a long.
package com.epam.deltix.dfp;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Encoding: bits 63..8 hold a signed coefficient of at most 16 digits, bits 7..0 a signed scale
 * (value = coefficient * 10^-scale). Finite values are normalised (trailing zeros stripped, zero is
 * the long 0), so equal numbers are equal longs. Coefficient 0 with scale byte 1, 2, 3 encodes NaN,
 * +Infinity, -Infinity. The raw longs are not ordered like the numbers.
 */
public final class Decimal64Utils {
    public static final long ZERO = 0L;
    public static final long NaN = 1L;
    public static final long POSITIVE_INFINITY = 2L;
    public static final long NEGATIVE_INFINITY = 3L;

    private static final MathContext MC = new MathContext(16, RoundingMode.HALF_EVEN);
    private static final BigDecimal TWO = BigDecimal.valueOf(2);

    private Decimal64Utils() {
    }

    private static boolean isSpecial(long a) {
        return a == NaN || a == POSITIVE_INFINITY || a == NEGATIVE_INFINITY;
    }

    private static BigDecimal decode(long a) {
        return BigDecimal.valueOf(a >> 8, (byte) a);
    }

    private static long encode(BigDecimal v) {
        if (v.signum() == 0) return ZERO;
        v = v.round(MC).stripTrailingZeros();
        if (v.scale() > Byte.MAX_VALUE) {
            v = v.setScale(Byte.MAX_VALUE, RoundingMode.HALF_EVEN);
            if (v.signum() == 0) return ZERO;
            v = v.stripTrailingZeros();
        }
        if (v.scale() < Byte.MIN_VALUE) return v.signum() > 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY;
        return (v.unscaledValue().longValueExact() << 8) | (v.scale() & 0xFF);
    }

    // With a NaN or an infinity involved (or a zero divisor) the result is NaN, an infinity or
    // zero, so IEEE double arithmetic gives it exactly.
    private static long special(double r) {
        return fromDouble(r);
    }

    public static long add(long a, long b) {
        if (isSpecial(a) || isSpecial(b)) return special(toDouble(a) + toDouble(b));
        return encode(decode(a).add(decode(b)));
    }

    public static long subtract(long a, long b) {
        if (isSpecial(a) || isSpecial(b)) return special(toDouble(a) - toDouble(b));
        return encode(decode(a).subtract(decode(b)));
    }

    public static long multiply(long a, long b) {
        if (isSpecial(a) || isSpecial(b)) return special(toDouble(a) * toDouble(b));
        return encode(decode(a).multiply(decode(b), MC));
    }

    public static long divide(long a, long b) {
        if (isSpecial(a) || isSpecial(b) || b == ZERO) return special(toDouble(a) / toDouble(b));
        return encode(decode(a).divide(decode(b), MC));
    }

    public static long average(long a, long b) {
        if (isSpecial(a) || isSpecial(b)) return special((toDouble(a) + toDouble(b)) / 2);
        return encode(decode(a).add(decode(b)).divide(TWO, MC));
    }

    public static long negate(long a) {
        if (a == NaN || a == ZERO) return a;
        if (a == POSITIVE_INFINITY) return NEGATIVE_INFINITY;
        if (a == NEGATIVE_INFINITY) return POSITIVE_INFINITY;
        return ((-(a >> 8)) << 8) | (a & 0xFF);
    }

    public static long abs(long a) {
        if (a == NEGATIVE_INFINITY) return POSITIVE_INFINITY;
        return a < 0 ? negate(a) : a; // finite negatives are exactly the negative longs
    }

    /** NaN if either is NaN, like Math.min. */
    public static long min(long a, long b) {
        if (a == NaN || b == NaN) return NaN;
        return compareTo(a, b) <= 0 ? a : b;
    }

    public static long max(long a, long b) {
        if (a == NaN || b == NaN) return NaN;
        return compareTo(a, b) >= 0 ? a : b;
    }

    /** Nearest multiple of |multiple|, ties away from zero; NaN for a zero, NaN or infinite multiple. */
    public static long round(long value, long multiple) {
        if (value == NaN || isSpecial(multiple) || multiple == ZERO) return NaN;
        if (isSpecial(value)) return value;
        BigDecimal m = decode(multiple).abs();
        return encode(decode(value).divide(m, 0, RoundingMode.HALF_UP).multiply(m));
    }

    /** Total order for sorting, like Double.compare: -Infinity < numbers < +Infinity < NaN. */
    public static int compareTo(long a, long b) {
        if (a == b) return 0;
        int ra = rank(a), rb = rank(b);
        if (ra != rb || ra != 1) return Integer.compare(ra, rb);
        if ((byte) a == (byte) b) return Long.compare(a >> 8, b >> 8);
        return decode(a).compareTo(decode(b));
    }

    private static int rank(long a) {
        return a == NEGATIVE_INFINITY ? 0 : a == POSITIVE_INFINITY ? 2 : a == NaN ? 3 : 1;
    }

    // Ordered comparisons are false when either side is NaN, as in IEEE.
    public static boolean isEqual(long a, long b) {
        return a == b && a != NaN;
    }

    // The negation of isEqual (IEEE !=): true when either side is NaN, so change-detection callers
    // ("did the price change?") treat a NaN as changed rather than silently equal.
    public static boolean isNotEqual(long a, long b) {
        return !isEqual(a, b);
    }

    public static boolean isLess(long a, long b) {
        return a != NaN && b != NaN && compareTo(a, b) < 0;
    }

    public static boolean isLessOrEqual(long a, long b) {
        return a != NaN && b != NaN && compareTo(a, b) <= 0;
    }

    public static boolean isGreater(long a, long b) {
        return a != NaN && b != NaN && compareTo(a, b) > 0;
    }

    public static boolean isGreaterOrEqual(long a, long b) {
        return a != NaN && b != NaN && compareTo(a, b) >= 0;
    }

    public static boolean isZero(long a) {
        return a == ZERO;
    }

    public static boolean isNaN(long a) {
        return a == NaN;
    }

    public static boolean isInfinity(long a) {
        return a == POSITIVE_INFINITY || a == NEGATIVE_INFINITY;
    }

    /** The shortest decimal that Double.toString gives for d (rounded to 16 digits). */
    public static long fromDouble(double d) {
        if (Double.isNaN(d)) return NaN;
        if (Double.isInfinite(d)) return d > 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY;
        return encode(BigDecimal.valueOf(d));
    }

    public static double toDouble(long a) {
        if (a == NaN) return Double.NaN;
        if (a == POSITIVE_INFINITY) return Double.POSITIVE_INFINITY;
        if (a == NEGATIVE_INFINITY) return Double.NEGATIVE_INFINITY;
        return decode(a).doubleValue();
    }

    /** mantissa * 10^-numberOfDigits. */
    public static long fromFixedPoint(long mantissa, int numberOfDigits) {
        return encode(BigDecimal.valueOf(mantissa, numberOfDigits));
    }

    /** Reads toString's output, plain or exponent notation; "NaN", "Infinity", "-Infinity", "Inf". */
    public static long parse(CharSequence text) {
        String s = text.toString().trim();
        String u = s.startsWith("+") || s.startsWith("-") ? s.substring(1) : s;
        if (u.equalsIgnoreCase("NaN")) return NaN;
        if (u.equalsIgnoreCase("Infinity") || u.equalsIgnoreCase("Inf"))
            return s.startsWith("-") ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
        return encode(new BigDecimal(s));
    }

    /** Plain decimal text without exponent, e.g. "100.5", "-3", "0", "NaN", "-Infinity". */
    public static String toString(long a) {
        if (a == NaN) return "NaN";
        if (a == POSITIVE_INFINITY) return "Infinity";
        if (a == NEGATIVE_INFINITY) return "-Infinity";
        return decode(a).toPlainString();
    }
}
