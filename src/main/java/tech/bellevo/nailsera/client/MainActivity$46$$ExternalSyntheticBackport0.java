/*
 * Returns str repeated i times; e.g. m("ab", 3) gives "ababab". A negative count throws, and a
 * count of zero or an empty string gives "".
 */
package tech.bellevo.nailsera.client;

public abstract class MainActivity$46$$ExternalSyntheticBackport0 {
    public static String m(String str, int i) {
        if (i < 0) {
            throw new IllegalArgumentException("count is negative: " + i);
        } else if (i == 0 || str.length() == 0) {
            return "";
        } else {
            if (i == 1) {
                return str;
            }
            // Dividing instead of multiplying avoids int overflow; a length above MAX_VALUE/i
            // would exceed the largest possible String.
            if (str.length() > Integer.MAX_VALUE / i) {
                throw new OutOfMemoryError("Repeating " + str.length() + " bytes String " + i + " times will produce a String exceeding maximum size.");
            }
            StringBuilder sb = new StringBuilder(str.length() * i);
            for (int i2 = 0; i2 < i; i2++) {
                sb.append(str);
            }
            return sb.toString();
        }
    }
}
