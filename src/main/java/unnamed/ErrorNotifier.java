package unnamed;

/**
 * Reports an error of the Ralnevan SDK to a callback as one failure, at once. A null callback is
 * tolerated, as with CallbackUtil.
 */
final class ErrorNotifier {
    private ErrorNotifier() {}

    /** The SDK's error text is the failure's message; no ErrorCode names it. */
    static void notifyError(ApiCallback callback, com.ralnevan.android.Error error) {
        CallbackUtil.sendError(callback, String.valueOf(error));
    }

    /** The failure carries the code; the SDK's error text is its body. */
    static void notifyError(ApiCallback callback, ErrorCode code, com.ralnevan.android.Error error) {
        CallbackUtil.sendError(callback, code, String.valueOf(error));
    }
}
