/*
 * Stand-in for the Ralnevan platform SDK's debit (billing) API: it answers unpaid. The payment
 * dialog ends with the user cancelling; a cancelled transaction is reported back as cancelled.
 * Answers come on the main thread, as the SDK's dialogs give them.
 */
package com.ralnevan.android.bank;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.Error;

public final class Debit {

    public interface OnProcessTransactionWithDialogComplete {
        void onSuccess(Transaction transaction);

        void onError(Error error);

        void onCancel();
    }

    public interface OnProcessTransactionComplete {
        void onSuccess(Transaction transaction);

        void onError(Error error);
    }

    public static final class Transaction {
        private final String id;

        Transaction(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    private Debit() {}

    /** Shows the payment dialog for the transaction; the user cancels it. */
    public static void continueTransaction(String transactionId, final OnProcessTransactionWithDialogComplete listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCancel();
            }
        });
    }

    public static void cancelTransaction(final String transactionId, final OnProcessTransactionComplete listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(new Transaction(transactionId));
            }
        });
    }
}
