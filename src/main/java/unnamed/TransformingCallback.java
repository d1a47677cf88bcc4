/*
 * Wraps an ApiCallback: onSuccess and onFailure are final and only forward to the subclass's
 * handleSuccess and handleFailure, which decide what, if anything, reaches delegate.
 */
package unnamed;

/**
 * An ApiCallback that transforms each result before it reaches the wrapped callback.
 */
public abstract class TransformingCallback implements ApiCallback {
    protected final ApiCallback delegate;

    protected TransformingCallback(ApiCallback delegate) {
        this.delegate = delegate;
    }

    protected abstract void handleSuccess(byte[] body);

    protected abstract void handleFailure(int statusCode, String errorMessage, byte[] body);

    @Override
    public final void onSuccess(byte[] body) {
        handleSuccess(body);
    }

    @Override
    public final void onFailure(int statusCode, String errorMessage, byte[] body) {
        handleFailure(statusCode, errorMessage, body);
    }

    @Override
    public int getCallId() {
        // Reports the wrapped call's id, so ResponseDispatcher's cancellation lookup matches the
        // original call.
        return delegate.getCallId();
    }
}
