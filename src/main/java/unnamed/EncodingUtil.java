/*
 * Static helpers for URL and Base64 encoding used when building request paths; the single-value
 * helpers return null for null input.
 */
package unnamed;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class EncodingUtil {

    public static String urlEncode (String str) {
        try {
            return str == null ? null : URLEncoder.encode (str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException ("Can't happen!", e); // UTF-8の非サポートは無いはず
        }
    }

    /**
     * Encodes every element, then joins them with the separator, which is itself not encoded.
     * URLEncoder writes spaces as '+', so {"a b", "c"} with "," gives "a+b,c".
     */
    public static String joinUrlEncoded (String[] strings, String sep) {
        StringBuilder sb = new StringBuilder ();
        for (int i = 0; i < strings.length; ++i) {
            if (i > 0) {
                sb.append (sep);
            }
            sb.append (urlEncode (strings [i]));
        }
        return sb.toString ();
    }

    public static String base64Encode (byte[] bytes) {
        return bytes == null ? null : Base64.encodeToString (bytes, Base64.NO_WRAP);
    }

    /**
     * Any decoding failure yields an empty array instead of an exception.
     */
    public static byte[] base64Decode (String str) {
        try {
            return str == null ? null : Base64.decode (str, Base64.DEFAULT);
        } catch (Throwable e) {
            return new byte [] {};
        }
    }
}
