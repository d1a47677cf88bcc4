/*
 * Runs a purchase through the Debit SDK in three steps: it asks the server to create a transaction
 * for a product and quantity, lets the SDK continue that transaction with its dialog, and on SDK
 * success tells the server the transaction finished. The server-issued id is kept in transactionId
 * so the nested callbacks can use it. Each stage forwards failures to the caller's ApiCallback,
 * and on a Debit error or cancel the SDK transaction is also cancelled before the callback fails.
 */
package unnamed;

import com.ralnevan.android.bank.Debit;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 決済処理の開始を行うクラス
 *
 */
public class DebitPurchase {
    static String logTag = DebitPurchase.class.getSimpleName();

    private final int productId;
    private final int quantity;
    final ApiCallback callback;
    /**
     * Assigned from the first response and read later by the anonymous callbacks, which is why it
     * is a field rather than a local; a second startPurchase call overwrites it.
     */
    String transactionId;


    /**
     * DebitPurchase のインスタンスを取得する
     * @param productId 購入するアイテムIDを指定する
     * @param quantity 購入する個数を指定する
     * @param callback コールバックを指定する
     */
    public DebitPurchase(int productId, int quantity, ApiCallback callback) {
        this.productId = productId;
        this.quantity = quantity;
        this.callback = callback;
    }

    /**
     * DebitPurchase による購入を開始する
     */
    public final void startPurchase() {
        // The body is {"product_id": productId, "quantity": quantity}, e.g.
        // {"product_id":12,"quantity":1}.
        JSONObject object = new JSONObject();
        try {
            object.put("product_id", productId);
            object.put("quantity", quantity);
        } catch (JSONException e) {
            // Should not happen.
            SakashoSystem.getLogger();
            CallbackUtil.sendError(callback, "Can't build json object: " + e.getMessage());
            return;
        }

        String requestBody = object.toString();

        SakashoRequest request = new SakashoRequest();
        request.setApiPath("/v1/payment/transaction").setHttpMethod(1).setRequestBody(new StringRequestBody(requestBody));
        // The first response must be JSON with a string transaction_id; a missing key or bad JSON
        // fails the callback and the Debit step never starts.
        request.send(new ApiCallback() {

            @Override
            public void onSuccess(byte[] bytes) {
                String responseText = Strings.toUtf8String(bytes);
                JSONObject responseBody;
                try {
                    responseBody = new JSONObject(responseText);
                    transactionId = responseBody.getString("transaction_id");
                } catch (JSONException e) {
                    CallbackUtil.sendError(callback, "Can't parse response JSON: " + responseText);
                    return;
                }
                // The Debit SDK continues the server-created transaction with its own dialog and
                // reports success, error or cancel through this listener.
                Debit.continueTransaction(transactionId, new Debit.OnProcessTransactionWithDialogComplete() {

                    @Override
                    public void onSuccess(Debit.Transaction dbtTransaction) {
                        // After the SDK succeeds, the same transaction id is sent to the server
                        // with method 2 and no body, and that response is passed straight to the
                        // caller.
                        SakashoRequest request = new SakashoRequest();
                        request.setApiPath("/v1/payment/transaction/" + transactionId).setHttpMethod(2);
                        request.sendNow(new ApiCallback() {
                            @Override
                            public void onSuccess(byte[] bytes) {
                                callback.onSuccess(bytes);
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMessage, byte[] bytes) {
                                callback.onFailure(errorCode, errorMessage, bytes);
                            }

                            @Override
                            public int getCallId() {
                                // getCallId is forwarded in each wrapper so the caller's id
                                // travels with every request made on its behalf.
                                return callback.getCallId();
                            }
                        });
                    }

                    @Override
                    public void onError(final com.ralnevan.android.Error dbtError) {
                        if (null != transactionId) {
                            // The SDK-side transaction is cancelled so it does not stay open after
                            // the purchase has failed.
                            Debit.cancelTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
                                @Override
                                public void onSuccess(Debit.Transaction dbtTransaction) {
                                    SakashoSystem.getLogger();
                                    new StringBuilder("canceled transation : ").append(dbtTransaction.getId());
                                }

                                @Override
                                public void onError(com.ralnevan.android.Error dbtCancelError) {
                                    SakashoSystem.getLogger();
                                    new StringBuilder("cancel transaction faulure: ").append(dbtCancelError.toString());
                                }
                            });
                        }

                        // Cancelling is fire-and-forget. The callback is failed at once, without
                        // waiting for the cancel result, whose outcome is not used further (it only
                        // goes into a discarded StringBuilder).
                        ErrorNotifier.notifyError(callback, ErrorCode.PURCHASING_FAILED, dbtError);
                    }

                    @Override
                    public void onCancel() {
                        if (null != transactionId) {
                            Debit.cancelTransaction(transactionId, new Debit.OnProcessTransactionComplete() {

                                @Override
                                public void onSuccess(Debit.Transaction dbtTransaction) {
                                    SakashoSystem.getLogger();
                                    new StringBuilder("canceled transation : ").append(dbtTransaction.getId());
                                }

                                @Override
                                public void onError(com.ralnevan.android.Error dbtCancelError) {
                                    SakashoSystem.getLogger();
                                    new StringBuilder("cancel transaction faulure: ").append(dbtCancelError.toString());
                                }
                            });
                        }
                        // A user cancel reports PURCHASING_CANCELLED rather than
                        // PURCHASING_FAILED, so callers can tell the two apart; the cancel request
                        // above is also not awaited.
                        CallbackUtil.sendError(callback, ErrorCode.PURCHASING_CANCELLED, null);
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, byte[] bytes) {
               // Failure of the create request passes through unchanged, before any Debit step
               // runs.
               callback.onFailure(errorCode, errorMessage, bytes);
            }

            @Override
            public int getCallId() {
                return callback.getCallId();
            }
        });
    }
}
