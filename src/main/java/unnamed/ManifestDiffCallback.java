/*
 * Wraps a callback so that a successful manifest response is turned into a diff against the old
 * manifest before the caller sees it. The body is read as UTF-8, diffed with
 * AssetManifestApi.diffManifests and passed on as UTF-8 bytes. An unparsable manifest becomes an
 * ILLEGAL_ARGUMENT error, while failures and the call ID pass straight through.
 */
package unnamed;

public final class ManifestDiffCallback implements ApiCallback {

    private final ApiCallback callback;
    private final String oldManifest;

    public ManifestDiffCallback(String oldManifest, ApiCallback callback) {
        this.oldManifest = oldManifest;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(byte[] body) {
        try {
            String newManifest = Strings.toUtf8String(body);
            String diffs = AssetManifestApi.diffManifests(oldManifest, newManifest);
            callback.onSuccess(Strings.toUtf8Bytes(diffs));
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
        }
    }

    @Override
    public final void onFailure(int statusCode, String errorMessage, byte[] body) {
        callback.onFailure(statusCode, errorMessage, body);
    }

    @Override
    public final int getCallId() {
        return callback.getCallId();
    }
}
