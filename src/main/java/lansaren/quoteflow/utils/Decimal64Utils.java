package lansaren.quoteflow.utils;

/**
 * Extension of
 * {@link com.epam.deltix.dfp.Decimal64Utils}
 */
public class Decimal64Utils {

    // a zero precision leaves the value unrounded
    public static long     round(long a, long precision) {
        // Both arguments are Decimal64-encoded longs; isZero tests the encoded precision.
        return com.epam.deltix.dfp.Decimal64Utils.isZero(precision)?a:com.epam.deltix.dfp.Decimal64Utils.round(a, precision);
    }
}
