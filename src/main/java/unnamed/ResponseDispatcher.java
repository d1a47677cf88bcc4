package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * Hands each HTTP response of a request to its ApiCallback. Every answer passes here, so this is
 * where the answer of a cancelled call is turned into API_CALL_CANCELLED.
 */
public final class ResponseDispatcher implements ResponseListener {

    /**
     * A callback that also wants the status and headers of a successful response.
     */
    public interface Listener extends ApiCallback {
        void onSuccess(int statusCode, HttpHeader[] headers, byte[] body);
    }

    private final ApiCallback callback;

    public ResponseDispatcher(ApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(int statusCode, HttpHeader[] headers, byte[] body) {
        if (cancelled()) {
            return;
        }
        if (callback instanceof Listener) {
            ((Listener) callback).onSuccess(statusCode, headers, body);
        } else {
            callback.onSuccess(body);
        }
    }

    @Override
    public void onError(int statusCode, HttpHeader[] headers, byte[] body, Throwable error) {
        if (cancelled()) {
            return;
        }
        // Without an HTTP answer (status 0) the failure is a network error.
        String errorName = statusCode == 0 ? ErrorCode.NETWORK_ERROR.getCode() : String.valueOf(error);
        callback.onFailure(statusCode, errorName, body);
    }

    private boolean cancelled() {
        if (!SakashoSystem.removeRequestId(callback.getCallId())) {
            return false;
        }
        CallbackUtil.sendError(callback, ErrorCode.API_CALL_CANCELLED, null);
        return true;
    }
}
