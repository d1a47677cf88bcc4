package unnamed;

/**
 * Hands the store products' list on to the caller as the server sent it.
 */
public class ProductsCallback extends TransformingCallback {

    public ProductsCallback(ApiCallback delegate) {
        super(delegate);
    }

    @Override
    protected void handleSuccess(byte[] body) {
        if (delegate != null) {
            delegate.onSuccess(body);
        }
    }

    @Override
    protected void handleFailure(int statusCode, String errorMessage, byte[] body) {
        if (delegate != null) {
            delegate.onFailure(statusCode, errorMessage, body);
        }
    }
}
