package unnamed;

/**
 * リクエストボディ
 */
public interface RequestBody {
    String getContentType();

    /**
     * The bytes sent on the wire.
     */
    byte[] getContent();

    /**
     * The bytes the request signature covers, before any encoding.
     */
    byte[] getRawContent();
}
