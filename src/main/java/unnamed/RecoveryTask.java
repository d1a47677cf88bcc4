package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Recovers one saved transaction or one owned purchase. Each task holds the task built before it;
 * running the last one runs the whole chain in the order it was built, then tells the listener
 * once, with every task.
 * A transaction with its purchase is sent to the server with the receipt, then consumed. A
 * transaction without a purchase tells the server how it ended (its recoveryAction). A purchase
 * without a transaction is recovered under the transaction in its developer payload. A check
 * commits nothing: it only finds which saved transactions have a purchase to recover.
 */
public class RecoveryTask {
    public interface RecoveryListener {
        void onRecoveryFinished(List<RecoveryTask> tasks);
    }

    private final BillingManager billing;
    private final boolean checkOnly;
    private final BillingManager.Transaction transaction;
    private final Purchase purchase;
    private final RecoveryListener listener;
    private final RecoveryTask previous;
    private boolean success;
    private String responseJson;
    private Object errorCode;

    public RecoveryTask(BillingManager billing, boolean checkOnly, BillingManager.Transaction transaction, Purchase purchase, RecoveryListener listener, RecoveryTask previous) {
        this.billing = billing;
        this.checkOnly = checkOnly;
        this.transaction = transaction;
        this.purchase = purchase;
        this.listener = listener;
        this.previous = previous;
    }

    public BillingManager.Transaction getTransaction() {
        return transaction;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResponseJson() {
        return responseJson;
    }

    public Object getErrorCode() {
        return errorCode;
    }

    public void run() {
        List<RecoveryTask> tasks = new ArrayList<RecoveryTask>();
        for (RecoveryTask task = this; task != null; task = task.previous) {
            tasks.add(task);
        }
        Collections.reverse(tasks);
        runFrom(tasks, 0);
    }

    private void runFrom(final List<RecoveryTask> tasks, final int index) {
        if (index == tasks.size()) {
            listener.onRecoveryFinished(tasks);
            return;
        }
        tasks.get(index).recover(new Runnable() {
            @Override
            public void run() {
                runFrom(tasks, index + 1);
            }
        });
    }

    private void recover(final Runnable next) {
        if (checkOnly) {
            success = purchase != null;
            responseJson = purchase != null ? purchase.originalJson : null;
            next.run();
            return;
        }

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(byte[] body) {
                success = true;
                // A transaction without a purchase recovers nothing for the player.
                responseJson = purchase != null ? Strings.toUtf8String(body) : null;
                next.run();
            }

            @Override
            public void onFailure(int statusCode, String errorMessage, byte[] body) {
                String code = ResponseBodyParser.errorCode(errorMessage, body);
                // As for a purchase's end: a transaction the server no longer takes is done with.
                success = purchase == null && PurchaseFlow.isTransientError(code);
                errorCode = code;
                next.run();
            }

            @Override
            public int getCallId() {
                return 0;
            }
        };

        if (purchase == null) {
            BillingManager.sendTransactionAction(transaction.productId, transaction.transactionId, transaction.recoveryAction, callback);
            return;
        }
        BillingManager.Transaction t = transaction != null ? transaction : BillingManager.Transaction.decode(purchase.developerPayload);
        if (t == null || t.transactionId == null) {
            errorCode = ErrorCode.TRANSACTION_NOT_FOUND.getCode();
            next.run();
            return;
        }
        PurchaseFlow.completeTransaction(billing, t.productId, t.transactionId, t.platformPrice, t.platformPriceAmountMicros,
                t.platformCurrencyCode, purchase, true, callback);
    }
}
