package unnamed;

import java.nio.charset.Charset;

public final class Strings {
    public static final byte[] EMPTY_BYTES = new byte[0];

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Strings() {}

    /**
     * A null string gives an empty array.
     */
    public static byte[] toUtf8Bytes(String s) {
        return s != null ? s.getBytes(UTF_8) : EMPTY_BYTES;
    }

    /**
     * A null array gives an empty string.
     */
    public static String toUtf8String(byte[] bytes) {
        return bytes != null ? new String(bytes, UTF_8) : "";
    }

    /**
     * For example {3, 7} and "," give "3,7".
     */
    public static String join(int[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
