/*
 * Runs an in-app store purchase from product lookup to server confirmation and store consumption,
 * and also runs a recovery pass for purchases left unfinished. Static fields keep one purchase or
 * recovery running at a time: tryStart takes the lock, and failure and completion branches call
 * release() before notifying the listener. A purchase moves through these steps in order: product
 * lookup, store price query, saving a local transaction record, creating the server transaction,
 * starting the purchasing activity and waiting for it to take over, launching the store UI, and
 * finally completeTransaction and consumePurchase. Recovery matches saved records against the
 * store inventory, runs a chain of RecoveryTask objects and reports JSON arrays.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.obtarel.sakasho.app.SakashoIabPurchasingActivity;
import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseFlow {
    static String TAG = PurchaseFlow.class.getSimpleName();

    /**
     * The purchase flow that holds the lock. It is null both when idle and while recovery runs, so
     * the static entry points check it before delegating to its billing manager.
     */
    private static PurchaseFlow currentFlow;
    /**
     * Set by tryStart and cleared only by release() or reset(). While it is true, every new
     * purchase or recovery is refused with ANOTHER_PROCESS_IN_PROGRESS.
     */
    private static boolean locked;
    /**
     * Handshake flag between the timeout thread started in onTransactionCreated and any other
     * caller of tryTakeOver. Whichever of them sets it first ends the flow.
     */
    private static boolean takenOver;
    /**
     * Set by launchPurchaseFlow, then finished and cleared by release().
     */
    private static Activity activity;

    /**
     * Unlike release(), this does not finish the stored activity.
     */
    static void reset() {
        // Runs without the class lock, unlike release(). Neither method touches takenOver.
        locked = false;
        currentFlow = null;
        activity = null;
    }

    static synchronized void release() {
        SakashoSystem.getLogger();
        // Clearing locked and currentFlow here is what lets the next tryStart succeed. The
        // recorded activity is then finished, so the screen passed to launchPurchaseFlow closes
        // whenever the flow ends through release().
        locked = false;
        currentFlow = null;
        if (activity != null) {
            activity.finish();
            activity = null;
        }
    }

    /**
     * Only the first caller after tryStart gets true. release() does not clear takenOver, so
     * later callers keep getting false until the next tryStart.
     */
    public static synchronized boolean tryTakeOver() {
        if (takenOver) {
            SakashoSystem.getLogger();
            return false;
        }
        SakashoSystem.getLogger();
        takenOver = true;
        return true;
    }

    public static synchronized boolean cancelPurchase() {
        SakashoSystem.getLogger();
        // Returns false when idle or during recovery because currentFlow is null then. Otherwise
        // it returns whatever the billing manager's cancelPurchase reports.
        return currentFlow != null && currentFlow.billing.cancelPurchase();
    }

    static synchronized boolean isTakenOver() {
        // Reading through the synchronized method lets the polling thread in onTransactionCreated
        // see a takeover set on another thread.
        return takenOver;
    }

    /**
     * Only one purchase or recovery may run at a time. This returns false while another flow holds
     * the lock and leaves that flow untouched. It clears takenOver so that a new purchase's
     * timeout handshake starts fresh. Recovery passes null, so handlePurchasingResult and
     * continuePurchaseFlow do nothing while it runs.
     */
    private static synchronized boolean tryStart(PurchaseFlow next) {
        if (locked) {
            SakashoSystem.getLogger();
            return false;
        }

        SakashoSystem.getLogger();
        locked = true;
        // Storing the flow is what lets handlePurchasingResult, continuePurchaseFlow and
        // cancelPurchase reach this purchase's billing manager.
        currentFlow = next;
        takenOver = false;
        return true;
    }

    /**
     * Starts a purchase and returns at once. Each outcome reaches the listener asynchronously,
     * through the chain of lookup, sku query, transaction post and store launch.
     */
    public static void purchaseProduct(BillingManager billing, int productId, int quantity, ApiCallback listener) {
        // The flow is built before the lock check so that a rejected request can still report to
        // its listener. A rejected flow never becomes currentFlow.
        final PurchaseFlow flow = new PurchaseFlow(billing, productId, quantity, listener);
        if (!tryStart(flow)) {
            CallbackUtil.sendError(flow.listener, ErrorCode.ANOTHER_PROCESS_IN_PROGRESS, null);
            return;
        }

        SakashoSystem.getLogger();
        // The numeric product id goes into the path. For example, product 42 gives
        // "/v2/payment/product/42?currency_id=3".
        String path = "/v2/payment/product/" + flow.transaction.productId + "?currency_id=3";
        BillingManager.fetchPath(path, new ApiCallback() {
            @Override
            public void onSuccess(byte[] body) {
                String response = Strings.toUtf8String(body);
                SakashoSystem.getLogger();
                JSONObject product;
                try {
                    // A body that is not JSON, or has no "product" object, throws here. The flow
                    // then ends with INTERNAL_CLIENT_ERROR after releasing the lock.
                    product = new JSONObject(response).getJSONObject("product");
                } catch (JSONException e) {
                    SakashoSystem.getLogger();
                    release();
                    CallbackUtil.sendError(flow.listener, ErrorCode.INTERNAL_CLIENT_ERROR, null);
                    return;
                }

                flow.transaction.platformProductId = JsonUtil.getString(product, "platform_product_id", null);
                // A missing id, or one made only of whitespace (for example "  ", which trims to
                // length 0), ends with PLATFORM_PRODUCT_ID_NOT_REGISTERED.
                if (flow.transaction.platformProductId != null && flow.transaction.platformProductId.trim().length() != 0) {
                    PaymentApi.ensureSetup(new ApiCallback() {
                        @Override
                        public void onSuccess(byte[] body) {
                            // Setup can succeed without a store public key. In that case the flow
                            // stops before any store query.
                            if (flow.billing.getIabPublicKey() == null) {
                                release();
                                CallbackUtil.sendError(flow.listener, ErrorCode.IAB_APP_PUBLIC_KEY_NOT_FOUND, null);
                            } else {
                                flow.getPriceFromIabServer();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String errorCode, byte[] body) {
                            // The setup failure's status, error code and body are forwarded
                            // unchanged after the lock is dropped.
                            release();
                            if (flow.listener != null) {
                                flow.listener.onFailure(statusCode, errorCode, body);
                            }
                        }

                        @Override
                        public int getCallId() {
                            // Forwards the caller's call id, or 0 when there is no listener. The
                            // other callbacks in this class repeat this pattern.
                            return flow.listener != null ? flow.listener.getCallId() : 0;
                        }
                    });
                } else {
                    release();
                    CallbackUtil.sendError(flow.listener, ErrorCode.PLATFORM_PRODUCT_ID_NOT_REGISTERED, null);
                }
            }

            @Override
            public void onFailure(int statusCode, String errorCode, byte[] body) {
                SakashoSystem.getLogger();
                release();
                if (flow.listener != null) {
                    flow.listener.onFailure(statusCode, errorCode, body);
                }
            }

            @Override
            public int getCallId() {
                return flow.listener != null ? flow.listener.getCallId() : 0;
            }
        });
    }

    /**
     * Recovers purchases that were interrupted. With checkOnly set it only reports what could be
     * recovered and keeps the saved records. Without it, successful recoveries remove their
     * records and the server responses are returned.
     */
    public static void runRecoveryProcess(final BillingManager billing, final boolean checkOnly, final ApiCallback listener) {
        SakashoSystem.getLogger();

        // Recovery is refused the same way as a purchase when any flow already holds the lock.
        if (!tryStart(null)) {
            CallbackUtil.sendError(listener, ErrorCode.ANOTHER_PROCESS_IN_PROGRESS, null);
            return;
        }

        PaymentApi.ensureSetup(new ApiCallback() {
            @Override
            public void onSuccess(byte[] body) {
                if (billing.getIabPublicKey() == null) {
                    release();
                    CallbackUtil.sendError(listener, ErrorCode.IAB_APP_PUBLIC_KEY_NOT_FOUND, null);
                    return;
                }

                // The saved records are read once here, before the inventory query, and that
                // snapshot is what the tasks are built from later.
                final List<BillingManager.Transaction> recoverableTransactions = BillingManager.loadTransactions();
                SakashoSystem.getLogger();
                final BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
                    @Override
                    public void onInventoryQueried(BillingResult result, final Inventory inventory) {
                        // Only a committing run, where checkOnly is false, removes saved records
                        // after a successful task.
                        final boolean doCommit = !checkOnly;
                        SakashoSystem.getLogger();

                        // If the inventory query fails, the lock is released and
                        // STORE_SERVER_ERROR is reported along with the result's text.
                        if (result.isFailure()) {
                            SakashoSystem.getLogger();
                            release();
                            CallbackUtil.sendError(listener, ErrorCode.STORE_SERVER_ERROR, "Failed to query inventory: " + result);
                            return;
                        }

                        SakashoSystem.getLogger();

                        // UIスレッドで回復処理開始 (成功とみなされた場合、トランザクションの削除を行う)
                        SakashoSystem.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                SakashoSystem.getLogger();

                                // 回復処理の続き
                                RecoveryTask.RecoveryListener onFinished = new RecoveryTask.RecoveryListener() {
                                    @Override
                                    public void onRecoveryFinished(List<RecoveryTask> tasks) {
                                        SakashoSystem.getLogger();

                                        JSONArray succeeded = new JSONArray();
                                        JSONArray failed = new JSONArray();
                                        for (RecoveryTask task : tasks) {
                                            BillingManager.Transaction transaction = task.getTransaction();
                                            // A task built for a store purchase that has no saved
                                            // record carries a null transaction. Such tasks appear
                                            // in neither array, but tasks.size() below still
                                            // counts them.
                                            if (transaction == null) {
                                                continue;
                                            }

                                            if (task.isSuccess()) {
                                                SakashoSystem.getLogger();
                                                // In check-only mode the saved record is kept even
                                                // when its task succeeded.
                                                if (doCommit) {
                                                    BillingManager.removeTransaction(transaction.productId);
                                                }

                                                String responseJson = task.getResponseJson();
                                                // A successful task with no response JSON is logged
                                                // and appears in neither array.
                                                if (responseJson != null) {
                                                    try {
                                                        JSONObject successJson = new JSONObject();
                                                        successJson.put("product_id", transaction.productId);

                                                        // A check-only run reports just product_id. The
                                                        // server response is attached only on a committing
                                                        // run.
                                                        if (!checkOnly) {
                                                            successJson.put("response", new JSONObject(responseJson));
                                                        }
                                                        succeeded.put(successJson);
                                                    } catch(JSONException e) {
                                                        SakashoSystem.getLogger();
                                                    }
                                                } else {
                                                    SakashoSystem.getLogger();
                                                }
                                            } else {
                                                try {
                                                    JSONObject failedJson = new JSONObject();
                                                    failedJson.put("product_id", transaction.productId);
                                                    // A failed entry carries the task's own error code
                                                    // next to the product id.
                                                    failedJson.put("recovery_error_code", task.getErrorCode());
                                                    failed.put(failedJson);
                                                } catch (JSONException e) {
                                                    SakashoSystem.getLogger();
                                                }
                                            }
                                        }

                                        // 処理成功
                                        release();

                                        // The lock is already released at this point, so a null
                                        // listener simply gets no report. With checkOnly the keys
                                        // are aborted_transaction_exists and recoverable_products;
                                        // otherwise they are success and error. Example: a commit
                                        // run where product 42 recovered gives
                                        // {"success":[{"product_id":42,"response":{...}}],"error":[]}.
                                        try {
                                            if (listener != null) {
                                                JSONObject responseJson = new JSONObject();
                                                if (checkOnly) {
                                                    // This is true for any task in the list, including
                                                    // failed tasks and tasks with no saved record.
                                                    responseJson.put("aborted_transaction_exists", tasks.size() > 0);
                                                    responseJson.put("recoverable_products", succeeded);

                                                } else {
                                                    responseJson.put("success", succeeded);
                                                    responseJson.put("error", failed);
                                                }

                                                listener.onSuccess(Strings.toUtf8Bytes(responseJson.toString()));
                                            }

                                        } catch (JSONException e) {
                                            SakashoSystem.getLogger();
                                            // Failing to build the report gives
                                            // INTERNAL_CLIENT_ERROR. No second release is needed
                                            // because the lock was freed above.
                                            CallbackUtil.sendError(listener, ErrorCode.INTERNAL_CLIENT_ERROR, null);
                                        }
                                    }
                                };

                                // 未消費アイテムの復旧処理
                                Set<String> platformProductIds = new HashSet<String>(new ArrayList<String>(inventory.purchaseMap.keySet()));

                                RecoveryTask head = null;
                                SakashoSystem.getLogger();
                                // Each saved record gets a task holding the store purchase found
                                // under its platform id. That id is then removed from the copied
                                // key set, which leaves only store purchases with no record. Each
                                // new task receives the previous head, so the chain is built in
                                // reverse: records A and B plus a stray store purchase C give the
                                // head C, then B, then A.
                                for (BillingManager.Transaction t : recoverableTransactions) {

                                    // SDKが追跡しているトランザクションをベースに回復処理を行う
                                    Purchase purchase = inventory.getPurchase(t.platformProductId);
                                    SakashoSystem.getLogger();
                                    head = new RecoveryTask(billing, checkOnly, t, purchase, onFinished, head);
                                    platformProductIds.remove(t.platformProductId);
                                }

                                SakashoSystem.getLogger();
                                // Store purchases left in the set get a task with a null
                                // transaction.
                                for (String platformProductId : platformProductIds) {
                                    SakashoSystem.getLogger();
                                    Purchase purchase = inventory.getPurchase(platformProductId);

                                    // トランザクションの無い購入も回復処理の対象にする
                                    head = new RecoveryTask(billing, checkOnly, null, purchase, onFinished, head);
                                }

                                // When there is nothing to recover, the report is sent at once. A
                                // check-only run then gives aborted_transaction_exists false and
                                // an empty list; a commit run gives two empty arrays.
                                if (head == null) {
                                    onFinished.onRecoveryFinished(Collections.<RecoveryTask>emptyList());
                                    return;
                                }

                                // Runs start from the last task built. What happens after that is
                                // decided by RecoveryTask.
                                head.run();
                            }
                        });
                    }
                };

                // A false return means the inventory query could not start. The lock is released
                // and STORE_SERVER_ERROR is reported.
                if (!billing.queryInventory(inventoryListener)) {
                    release();
                    CallbackUtil.sendError(listener, ErrorCode.STORE_SERVER_ERROR, "Failed to begin querying inventory");
                }
            }

            @Override
            public void onFailure(int statusCode, String errorCode, byte[] body) {
                release();
                if (listener != null) {
                    listener.onFailure(statusCode, errorCode, body);
                }
            }

            @Override
            public int getCallId() {
                return listener != null ? listener.getCallId() : 0;
            }
        });
    }

    public static synchronized boolean handlePurchasingResult(int requestCode, int resultCode, Intent data) {
        SakashoSystem.getLogger();

        // Forwards an activity result to the current purchase's billing manager. Returns false
        // when no purchase flow is current.
        return currentFlow != null && currentFlow.billing.handleActivityResult(requestCode, resultCode, data);
    }

    public static synchronized void continuePurchaseFlow(Activity activity) {
        SakashoSystem.getLogger();

        if (currentFlow == null) {
            // シーケンス外の呼び出しの場合は何もしない
            return;
        }

        // Hands the given activity to the current purchase so that the store purchase UI is
        // launched from it.
        currentFlow.launchPurchaseFlow(activity);
    }

    final BillingManager billing;
    /**
     * This one record is filled in step by step: productId in the constructor, the platform id
     * after lookup, the price fields after the sku query and transactionId after server creation.
     * The same object is persisted each time with saveTransaction.
     */
    final BillingManager.Transaction transaction = new BillingManager.Transaction();
    final int quantity;
    /**
     * This may be null. Direct calls on it are guarded, and the other errors go through
     * CallbackUtil.
     */
    final ApiCallback listener;

    private PurchaseFlow(BillingManager billing, int productId, int quantity, ApiCallback listener) {
        this.billing = billing;
        transaction.productId = productId;
        this.quantity = quantity;
        this.listener = listener;
    }

    /**
     * Asks the store for the price of the single platform product id. Only a nonzero parsed price
     * lets the flow continue to requestTransaction.
     */
    private void getPriceFromIabServer() {
        SakashoSystem.getLogger();
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(transaction.platformProductId);
        if (!billing.querySkuDetails(skus, new BillingHelper.OnSkuDetailsListener() {
            @Override
            public void onSkuDetailsQueried(BillingResult result, Map<String, SkuDetails> skuDetailsMap) {
                SkuDetails details = null;
                // A failed query leaves details null and still passes it to parsePrice. A parsed
                // price of 0 ends the flow with STORE_SERVER_ERROR.
                if (result.isFailure()) {
                    SakashoSystem.getLogger();
                } else {
                    details = skuDetailsMap.get(transaction.platformProductId);
                }
                SakashoSystem.getLogger();
                int price = BillingManager.parsePrice(details);
                if (price == 0) {
                    release();
                    CallbackUtil.sendError(listener, ErrorCode.STORE_SERVER_ERROR, "Failed to get price: " + result);
                } else {
                    // These three values are what requestTransaction sends and what
                    // launchPurchaseFlow puts into the developer payload.
                    transaction.platformPrice = price;
                    transaction.platformPriceAmountMicros = details.priceAmountMicros;
                    transaction.platformCurrencyCode = details.priceCurrencyCode;
                    requestTransaction();
                }
            }
        })) {
            // The sku query could not start at all, so the flow ends here.
            SakashoSystem.getLogger();
            release();
            CallbackUtil.sendError(listener, ErrorCode.STORE_SERVER_ERROR, "Failed to begin querying sku details");
        }
    }

    /**
     * Saves a local record and then asks the server to create the transaction, using product id,
     * quantity and the store price fields.
     */
    private void requestTransaction() {
        SakashoSystem.getLogger();
        JSONObject body = new JSONObject();
        try {
            body.put("product_id", transaction.productId);
            body.put("quantity", quantity);
            body.put("price", transaction.platformPrice);
            body.put("price_amount_micros", transaction.platformPriceAmountMicros);
            body.put("currency_code", transaction.platformCurrencyCode);
        } catch (JSONException e) {
            SakashoSystem.getLogger();
            release();
            CallbackUtil.sendError(listener, "Can't build json object: " + e.getMessage());
            return;
        }

        String json = body.toString();
        // The record carries recoveryAction 1 from its first save. A user cancel later rewrites
        // this to 0.
        transaction.recoveryAction = 1;
        // The record is saved before the server call, so an interrupted post still leaves a local
        // record. If this save fails, nothing is sent and INTERNAL_CLIENT_ERROR is reported.
        if (!BillingManager.saveTransaction(false, transaction)) {
            release();
            CallbackUtil.sendError(listener, ErrorCode.INTERNAL_CLIENT_ERROR, null);
        } else {
            BillingManager.postTransaction(json, new ApiCallback() {
                @Override
                public void onSuccess(byte[] body) {
                    String response = Strings.toUtf8String(body);
                    SakashoSystem.getLogger();
                    onTransactionCreated(response);
                }

                @Override
                public void onFailure(int statusCode, String errorCode, byte[] body) {
                    String parsedErrorCode = ResponseBodyParser.errorCode(errorCode, body);
                    // The saved record is removed for every parsed code except NETWORK_ERROR and
                    // INTERNAL_SERVER_ERROR. Those two keep it.
                    if (isFatalError(parsedErrorCode)) {
                        BillingManager.removeTransaction(transaction.productId);
                    }
                    release();
                    if (listener != null) {
                        listener.onFailure(statusCode, parsedErrorCode, body);
                    }
                }

                @Override
                public int getCallId() {
                    return listener != null ? listener.getCallId() : 0;
                }
            });
        }
    }

    /**
     * Reads the server's transaction id, saves it with the record, then opens the purchasing
     * activity and waits for it to take over.
     */
    private void onTransactionCreated(String response) {
        try {
            JSONObject json = new JSONObject(response);
            transaction.transactionId = json.getString("transaction_id");
        } catch (JSONException e) {
            SakashoSystem.getLogger();
            // A response without transaction_id ends the flow with action 1 while transactionId is
            // still unassigned.
            finishWithCode(1, ErrorCode.INTERNAL_CLIENT_ERROR, null);
            return;
        }

        // This second save stores the record again, now including the server's transaction id.
        BillingManager.saveTransaction(true, transaction);
        SakashoSystem.getLogger();
        Activity current = SakashoSystem.getActivity();
        // The lock stays held across this handoff. The flow goes on only when continuePurchaseFlow
        // is called or the timeout below fires.
        current.startActivity(new Intent(current.getApplicationContext(), SakashoIabPurchasingActivity.class));
        // The wait runs on its own thread so the calling thread is not blocked during the up to 5
        // second poll.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SakashoSystem.getLogger();
                // 購入画面が処理を引き継ぐまで最大5秒待つ
                long startTime = System.currentTimeMillis();
                // Polls every 100 ms for at most 5000 ms, about 50 checks, and stops early once
                // isTakenOver() turns true. An InterruptedException is swallowed, so an interrupt
                // does not shorten the wait.
                while (!isTakenOver() && System.currentTimeMillis() - startTime < 5000L) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                }
                // Whichever caller sets takenOver first owns the end of this flow. If nothing
                // claimed it within the wait, this thread claims it, releases the lock and reports
                // PURCHASING_ACTIVITY_TIMEOUT. If it was already claimed, this thread does
                // nothing. The saved transaction is kept in both cases.
                if (tryTakeOver()) {
                    SakashoSystem.getLogger();
                    release();
                    // The timeout error is delivered on the main thread.
                    SakashoSystem.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            CallbackUtil.sendError(listener, ErrorCode.PURCHASING_ACTIVITY_TIMEOUT, null);
                        }
                    });
                } else {
                    SakashoSystem.getLogger();
                }
            }
        }).start();
    }

    /**
     * Records the activity, then starts the store UI with a payload built from the transaction.
     * The result comes back to onPurchaseFinished.
     */
    private void launchPurchaseFlow(Activity activity) {
        SakashoSystem.getLogger();

        // Kept in a static field so that release() can finish this activity when the flow ends.
        PurchaseFlow.activity = activity;

        // 購入処理をキックする
        final PurchaseFlow localFlow = this;

        // The payload joins five fields with colons. For example, product 42, transaction "t1",
        // price 120, 120000000 micros and "JPY" give "42:t1:120:120000000:JPY".
        if (!billing.launchPurchaseFlow(activity, transaction.platformProductId, new BillingHelper.OnPurchaseListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, final Purchase purchase) {
                SakashoSystem.getLogger();

                if (!result.isSuccess()) {
                    SakashoSystem.getLogger();

                    // ユーザキャンセル判定 (1 または -1005)
                    int responseCode = result.response;
                    boolean cancelled = responseCode == 1 || responseCode == -1005;
                    if (cancelled) {
                        // ユーザキャンセルの場合、トランザクションはキャンセル済とマークする
                        transaction.recoveryAction = 0;
                        // The record is saved with recoveryAction 0 before action 0 goes to the
                        // server. If the server accepts it, or answers with a code that
                        // isTransientError matches, finishWithCode removes the record.
                        BillingManager.saveTransaction(true, localFlow.transaction);
                        localFlow.finishWithCode(0, ErrorCode.PURCHASING_CANCELLED, null);

                    } else {
                        // トランザクションは残す
                        release();
                        // The lock is released, and the error carries the store result's text.
                        CallbackUtil.sendError(listener, ErrorCode.STORE_SERVER_ERROR, "Purchase flow failed: " + result);
                    }
                    return;
                }

                // A successful purchase sends the receipt as a non-recovery update. The lock is
                // released only when completeTransaction's callback fires.
                localFlow.completeTransaction(localFlow.billing, localFlow.transaction.productId, localFlow.transaction.transactionId,
                        localFlow.transaction.platformPrice, localFlow.transaction.platformPriceAmountMicros, localFlow.transaction.platformCurrencyCode,
                        purchase, false, new ApiCallback() {
                            @Override
                            public void onSuccess(byte[] body) {
                                release();
                                if (listener != null) {
                                    listener.onSuccess(body);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String errorCode, byte[] body) {
                                release();
                                if (listener != null) {
                                    listener.onFailure(statusCode, errorCode, body);
                                }
                            }

                            @Override
                            public int getCallId() {
                                return listener != null ? listener.getCallId() : 0;
                            }
                        });
            }
        },
                transaction.productId + ":" + transaction.transactionId
                        + ":" + transaction.platformPrice + ":" + transaction.platformPriceAmountMicros + ":" + transaction.platformCurrencyCode
        )) {

            // The store UI could not start, so action 1 is reported before the lock is released
            // and STORE_SERVER_ERROR is sent.
            finishWithCode(1, ErrorCode.STORE_SERVER_ERROR, "Failed to begin launching purchase flow");
        }
    }

    /**
     * Sends the store receipt and price data to the server for a transaction. Depending on the
     * answer, it removes the saved record and consumes the purchase before calling the listener.
     * Recovery calls pass true for recovery.
     */
    static void completeTransaction(final BillingManager billing, final int productId, String transactionId,
                                  Integer purchasePrice, Long purchasePriceAmountMicros, String purchaseCurrencyCode,
                                  final Purchase purchase, final boolean recovery,final ApiCallback listener) {

        SakashoSystem.getLogger();
        JSONObject body = new JSONObject();
        try {
            // iab
            JSONObject iabJson = new JSONObject();
            iabJson.put("signature", purchase.signature);
            iabJson.put("receipt", purchase.originalJson);
            // Each price key is first set to JSON null so the key is always present. A null
            // purchasePrice leaves "platform_price":null, while 120 gives "platform_price":120.
            iabJson.put("platform_price", JSONObject.NULL);
            if (purchasePrice != null) {
                iabJson.put("platform_price", purchasePrice.longValue());
            }
            iabJson.put("platform_price_amount_micros", JSONObject.NULL);
            if (purchasePriceAmountMicros != null) {
                iabJson.put("platform_price_amount_micros", purchasePriceAmountMicros.longValue());
            }
            iabJson.put("platform_currency_code", JSONObject.NULL);
            if (purchaseCurrencyCode != null) {
                iabJson.put("platform_currency_code", purchaseCurrencyCode);
            }
            body.put("iab", iabJson);

            // recover
            if (recovery) {
                // The recovery key is added only when the flag is true and is left out otherwise.
                body.put("recovery", true);
            }
        } catch (JSONException e) {
            SakashoSystem.getLogger();
            // If the body cannot be built, the method returns before any server call. The record
            // is kept and the purchase is not consumed.
            CallbackUtil.sendError(listener, "Can't build json object: " + e.getMessage());
            return;
        }

        BillingManager.updateTransaction(transactionId, body.toString(), new ApiCallback() {
            @Override
            public void onSuccess(final byte[] body) {
                SakashoSystem.getLogger();
                SakashoSystem.getLogger();
                // The record is removed before consumption. The listener then gets the update
                // response body once consumption finishes, whatever its outcome.
                BillingManager.removeTransaction(productId);
                consumePurchase(billing, purchase, new BillingManager.SetupCallback() {
                    @Override
                    public void onDone() {
                        if (listener == null) {
                            return;
                        }

                        listener.onSuccess(body);
                    }
                });
            }

            @Override
            public void onFailure(final int statusCode, String errorCode, final byte[] body) {
                final String parsedErrorCode = ResponseBodyParser.errorCode(errorCode, body);
                SakashoSystem.getLogger();

                // For the codes isTransientError matches, the record is dropped and the purchase
                // consumed before the failure is reported. Any other code leaves both the record
                // and the store purchase in place.
                if (isTransientError(parsedErrorCode)) {
                    // 未消費アイテムについては消費する
                    SakashoSystem.getLogger();
                    BillingManager.removeTransaction(productId);
                    consumePurchase(billing, purchase, new BillingManager.SetupCallback() {
                        @Override
                        public void onDone() {
                            if (listener == null) {
                                return;
                            }
                            listener.onFailure(statusCode, parsedErrorCode, body);
                        }
                    });

                } else if (listener != null) {
                    listener.onFailure(statusCode, parsedErrorCode, body);
                }
            }

            @Override
            public int getCallId() {
                return listener != null ? listener.getCallId() : 0;
            }
        });
    }

    /**
     * Reports an action for this transaction to the server, removes the record if the answer
     * allows it, then releases the lock and reports the given error.
     */
    private void finishWithCode(final int action, final ErrorCode errorCode, final String errorMessage) {
        sendTransactionAction(billing, transaction.productId, transaction.transactionId, action, new BillingManager.ResultCallback() {
            @Override
            public void onResult(boolean remove) {
                if (remove) {
                    BillingManager.removeTransaction(transaction.productId);
                }
                release();
                CallbackUtil.sendError(listener, errorCode, errorMessage);
            }
        });
    }

    /** returns fatal error when true */
    static boolean isFatalError(String errorCode) {
        // Returns true for every code except NETWORK_ERROR and INTERNAL_SERVER_ERROR, including a
        // null code.
        return !ErrorCode.NETWORK_ERROR.getCode().equals(errorCode)
                && !ErrorCode.INTERNAL_SERVER_ERROR.getCode().equals(errorCode);
    }

    /** return transient error when true */
    static boolean isTransientError(String errorCode) {
        // True only for PLATFORM_RECEIPT_INVALID, TRANSACTION_NOT_FOUND and TRANSACTION_INVALID.
        // Callers treat these as grounds to drop the saved record.
        return ErrorCode.PLATFORM_RECEIPT_INVALID.getCode().equals(errorCode)
                || ErrorCode.TRANSACTION_NOT_FOUND.getCode().equals(errorCode)
                || ErrorCode.TRANSACTION_INVALID.getCode().equals(errorCode);
    }

    /**
     * Every branch calls onDone: success, response 8, any other failure, and a consume that could
     * not start. Callers therefore go on whatever the store answers, and the consume result is
     * never passed on.
     */
    static void consumePurchase(final BillingManager billing, Purchase purchase, final BillingManager.SetupCallback callback) {
        SakashoSystem.getLogger();

        if (!billing.consumePurchase(purchase, new BillingHelper.ConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, BillingResult result) {
                SakashoSystem.getLogger();
                if (result.isSuccess()) {
                    SakashoSystem.getLogger();
                    callback.onDone();

                } else if (result.response == 8) {
                    // item not owned
                    SakashoSystem.getLogger();
                    callback.onDone();

                } else {
                    SakashoSystem.getLogger();
                    callback.onDone();
                }
            }
        })) {
            SakashoSystem.getLogger();
            callback.onDone();
        }
    }

    /**
     * Sends an action code for a transaction and turns the answer into a single flag meaning
     * "remove the saved record". The server body is never passed on.
     */
    static void sendTransactionAction(final BillingManager billing, final Integer productId, String transactionId, final int action, final BillingManager.ResultCallback callback) {
        SakashoSystem.getLogger();

        BillingManager.sendTransactionAction(productId, transactionId, action, new ApiCallback() {
            @Override
            public void onSuccess(byte[] body) {
                SakashoSystem.getLogger();
                callback.onResult(true);
            }

            @Override
            public void onFailure(int statusCode, String errorCode, byte[] body) {
                // The parameter is overwritten with the code parsed from the body, so the check
                // below uses the parsed value.
                errorCode = ResponseBodyParser.errorCode(errorCode, body);
                SakashoSystem.getLogger();

                // For example, TRANSACTION_NOT_FOUND gives true and the record is removed, while
                // NETWORK_ERROR gives false and the record is kept.
                if (isTransientError(errorCode)) {
                    callback.onResult(true);

                } else {
                    callback.onResult(false);
                }
            }

            @Override
            public int getCallId() {
                // No caller listener is passed to this method, so the call id is always 0.
                return 0;
            }
        });
    }
}
