package unnamed;

/**
 * The outcome of one store operation: the store's response code (0 = success; the negative codes
 * are BillingHelper's own) and a message.
 */
public class BillingResult {
    final int response;
    final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (response: " + response + ")";
    }
}
