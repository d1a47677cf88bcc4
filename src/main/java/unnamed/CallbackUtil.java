package unnamed;

/**
 * Reports one failure to a callback, at once. A null callback is tolerated: nothing is reported.
 */
public final class CallbackUtil {
    private CallbackUtil() {}

    /**
     * The failure carries the code's status and code string; the message, if any, is the body.
     */
    public static void sendError(ApiCallback callback, ErrorCode code, String message) {
        if (callback != null) {
            callback.onFailure(code.getHttpStatus(), code.getCode(), Strings.toUtf8Bytes(message));
        }
    }

    /**
     * Only a message, with no ErrorCode: it is the failure's name, with status 0.
     */
    public static void sendError(ApiCallback callback, String message) {
        if (callback != null) {
            callback.onFailure(0, message, Strings.EMPTY_BYTES);
        }
    }
}
