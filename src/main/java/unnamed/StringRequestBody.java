package unnamed;

/**
 * A plain text body, sent as its UTF-8 bytes without cooking.
 */
public final class StringRequestBody implements RequestBody {
    private final byte[] content;

    public StringRequestBody(String body) {
        content = Strings.toUtf8Bytes(body);
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getContent() {
        return content;
    }

    @Override
    public byte[] getRawContent() {
        return content;
    }
}
