/*
 * Null-tolerant equality checks for strings, addresses, URIs and byte arrays; in each, two nulls
 * are equal and one null against a value is not.
 */
package app.util2;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * Null-safe comparisons used when deciding whether a setting has changed.
 */
public final class Equality {

    private Equality() {
    }

    /**
     * Two nulls are equal. With nullEqualsEmpty, null and "" also count as equal (an unset value
     * and an empty one); otherwise they differ.
     */
    public static boolean equalsNullSafe(String a, String b, boolean nullEqualsEmpty) {
        // Example: (null, "", true) becomes ("", "") and returns true, while (null, "", false)
        // keeps a null against a non-null b and returns false.
        if (nullEqualsEmpty) {
            if (a == null) {
                a = "";
            }
            if (b == null) {
                b = "";
            }
        }
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Same address bytes, or both null.
     */
    public static boolean sameHost(InetAddress a, InetAddress b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Equal by the URIs' own equals, or both null.
     */
    public static boolean sameUri(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Same length and contents, or both null.
     */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        // Arrays.equals also counts two nulls as equal and one null as unequal.
        return Arrays.equals(a, b);
    }
}
