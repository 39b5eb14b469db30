/*
 * Copies text between StringBuilder, BinaryAsciiString and ByteArrayList buffers in place, and
 * renders byte lists as uppercase hex. Each assign overload ignores a null target and empties the
 * target when the source is null, so callers can refill reused buffers without their own null
 * checks.
 */
package lansaren.quoteflow.utils;

import lansaren.util.collections.generated.ByteArrayList;

import rtmath.containers.BinaryAsciiString;
import rtmath.containers.MutableString;

/**
 * Helpers for handling arrays of bytes
 */
public class BinaryArrayUtils {

    public static void assign (StringBuilder ar, CharSequence str)
    {
        if (ar == null)
            return;

        if (str == null)
        {
            ar.setLength(0);
            return;
        }

        // Skips self-assignment, because clearing first would erase the very text that is about to
        // be appended.
        if (ar == str)
            return;

        ar.setLength(0);
        ar.append(str);
    }

    public static void assign (BinaryAsciiString ar, CharSequence str)
    {
        if (ar == null)
            return;

        if (str == null)
        {
            ar.clear();
            return;
        }

        // The same identity guard as in the StringBuilder overload.
        if (ar == str)
            return;

        ar.assign(str);
    }

    /**
     * Null-safe equality: two nulls count as equal, and exactly one null counts as unequal.
     */
    public static boolean equals(BinaryAsciiString ar, BinaryAsciiString ar1)
    {
        if (ar == null && ar1 == null)
            return true;

        if (ar != null && ar1 == null)
            return false;

        if (ar == null && ar1 != null)
            return false;

        return ar.equals(ar1);
    }


    public static void assign (BinaryAsciiString ar, ByteArrayList arrayList)
    {
        if (ar == null)
            return;

        if (arrayList == null)
        {
            ar.clear();
            return;
        }

        // Clearing first ensures the result holds only the list's bytes, appended in order.
        ar.clear();
        for (int i = 0; i < arrayList.size(); i++)
            ar.append (arrayList.get(i));
    }

    public static void assign (ByteArrayList arrayList, BinaryAsciiString ar)
    {
        if (arrayList == null)
            return;

        if (ar == null)
        {
            arrayList.clear();
            return;
        }

        arrayList.clear();
        // The cast keeps only the low 8 bits of each char, so any character above 255 is
        // truncated.
        for (int i = 0; i < ar.length(); i++)
            arrayList.add ((byte)ar.charAt(i));
    }

    private static final char[] hexDigit = new char[]{'0', '1', '2', '3', '4', '5', '6', '7',
                                                        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * Writes two hex characters per byte, which is why the capacity is twice the list size.
     */
    public static String byteArrayListToString (ByteArrayList orderId)
    {
        StringBuilder sb = new StringBuilder(orderId.size() * 2);
        for (int i = 0; i < orderId.size(); i++)
        {
            int b = (int)orderId.get(i);
            // Java bytes are signed, so adding 256 maps -128..-1 onto 128..255 and keeps both
            // table indexes within 0..15; for example, byte -2 becomes 254, written as FE.
            if (b < 0) b = 256 + b;
            sb.append (hexDigit [b >> 4]);
            sb.append (hexDigit [b & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Uses the same hex encoding as byteArrayListToString, but writes into a new MutableString.
     */
    public static MutableString byteArrayListToMutableString (ByteArrayList orderId)
    {
        MutableString sb = new MutableString();
        for (int i = 0; i < orderId.size(); i++)
        {
            int b = (int)orderId.get(i);
            if (b < 0) b = 256 + b;
            sb.append (hexDigit [b >> 4]);
            sb.append (hexDigit [b & 0xF]);
        }
        return sb;
    }
}
