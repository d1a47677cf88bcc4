/*
 * Exposes the client's store and payment calls as static methods over one shared PaymentApi
 * instance that holds a BillingManager. init() must run first: it resets PurchaseFlow and replaces
 * instance. ensureSetup, getProducts and purchaseCurrency for currency 2, restore and the
 * public-key handler all read instance.helper. dispose() tears the helper down and clears
 * instance. Most entry points branch on SakashoSystem.dependsOnRalnevan(), which decides the
 * accepted currency ids and whether the product list comes from the v1 or v2 path. Results and
 * errors reach the caller only through the ApiCallback, from CallbackUtil.sendError or from the
 * request's CookedResponseDelegate.
 */
package unnamed;

import android.content.Context;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentApi {
    static String TAG = PaymentApi.class.getSimpleName();

    /**
     * Shared instance. It is null before init() and after dispose(), and each init() call replaces
     * it with a new one.
     */
    static PaymentApi instance;

    /**
     * Set to true only by a successful ensureSetup. After that, ensureSetup reports success
     * without starting billing setup again. A fresh instance from init() starts with it false.
     */
    boolean setupDone;

    BillingManager helper;

    private PaymentApi(Context context) {
        SakashoSystem.getLogger();
        helper = new BillingManager(context);
    }

    /**
     * Always returns true. PurchaseFlow is reset before the new instance, and with it a new
     * BillingManager, is created.
     */
    public static boolean init(Context context) {
        PurchaseFlow.reset();
        instance = new PaymentApi(context);
        return true;
    }

    /**
     * Returns null when dependsOnRalnevan() is true. Otherwise the handler reads instance only when
     * the server config arrives, so init() has to have run by then.
     */
    public static JsonCallbacks.JsonHandler createPublicKeyCallback() {
        if (SakashoSystem.dependsOnRalnevan()) {
            return null;
        }

        return new JsonCallbacks.JsonHandler() {
            @Override
            public void handle(JSONObject json) throws JSONException {
                // A missing field yields null, which is passed to setIabPublicKey as is.
                String key = JsonUtil.getString(json, "android_game_base64_encoded_public_key", null);
                SakashoSystem.getLogger();
                instance.helper.setIabPublicKey(key);
            }
        };
    }

    /**
     * Once setup has succeeded, this reports success with an empty body straight away. A null
     * callback is allowed here: success is skipped and failure goes through CallbackUtil.sendError.
     */
    public static void ensureSetup(final ApiCallback callback) {
        // Captured once, so the Runnable and the setup listener below act on this instance even if
        // init() replaces instance before they run.
        final PaymentApi manager = instance;
        if (manager.setupDone) {
            if (callback != null) {
                callback.onSuccess(Strings.EMPTY_BYTES);
            }
            return;
        }

        SakashoSystem.getLogger();
        // Setup runs inside the Runnable handed to SakashoSystem.runOnMainThread, so the callback
        // fires from there, not from this call.
        SakashoSystem.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The helper's debug logging follows isDebugBuild() each time a setup is started.
                manager.helper.setDebugLogEnabled(SakashoSystem.isDebugBuild());
                // setupDone turns true only inside this listener. Two ensureSetup calls made
                // before the first setup finishes therefore each start a setup.
                manager.helper.startSetup(new BillingHelper.OnSetupListener() {
                    @Override
                    public void onSetupFinished(BillingResult result) {
                        SakashoSystem.getLogger();
                        if (result.isSuccess()) {
                            manager.setupDone = true;
                            if (callback != null) {
                                callback.onSuccess(Strings.EMPTY_BYTES);
                            }
                            return;
                        }
                        SakashoSystem.getLogger();
                        // On failure setupDone stays false, so the next ensureSetup tries setup
                        // again. The result's string form is appended to the message.
                        CallbackUtil.sendError(callback, ErrorCode.STORE_SERVER_ERROR, "Failed to setup IAB: " + result);
                    }
                });
            }
        });
    }

    /**
     * Reads the shared instance, so init() must have run and dispose() must not have.
     */
    static BillingManager getHelper() {
        return instance.helper;
    }

    /**
     * 商品一覧取得
     */
    public static void getProducts(int currencyId, Integer label, int productType, String masterGroupName, int page, int itemsPerPage, ApiCallback callback) {
        // Zero is rejected before the mode branch, so it fails the same way in both modes.
        if (currencyId == 0) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, "currencyId not specified");
            return;
        }
        if (SakashoSystem.dependsOnRalnevan()) {
            if (currencyId != 1) {
                CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
                return;
            }

            // In this mode only currency 1 is listed, masterGroupName is ignored and productType
            // only sets the lot flag. Example: page 2, itemsPerPage 10, label null, productType 1
            // gives "/v1/payment/products?page=2&ipp=10&lot=true".
            StringBuilder sb = new StringBuilder();
            sb.append("/v1/payment/").append("products");
            sb
                    .append("?page=").append(page)
                    .append("&ipp=").append(itemsPerPage);
            if (label != null)
                sb.append("&label=").append(label);
            // Only productType 0 and 1 are valid here. Any other value, 2 and 3 included, fails
            // after the path is built, and nothing is sent.
            switch (productType) {
                case 0:
                    sb.append("&lot=false");
                    break;
                case 1:
                    sb.append("&lot=true");
                    break;
                default:
                    CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, "Unsupported productType: " + productType);
                    return;
            }
            new SakashoRequest()
                    .setApiPath(sb.toString())
                    .send(new CookedResponseDelegate(callback));
            return;
        } else {
            // Outside the dependsOnRalnevan() branch, currency 1 is unsupported and currency 3 is
            // reported as not found.
            if (currencyId == 1) {
                CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
                return;
            }
            if (currencyId == 3) {
                CallbackUtil.sendError(callback, ErrorCode.CURRENCY_ID_NOT_FOUND, null);
                return;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("/v2/payment/").append("products");
            sb
                    .append("?page=").append(page)
                    .append("&ipp=").append(itemsPerPage);
            // Currency 2 is sent to the server as currency_id=3. Example: currencyId 2, page 1,
            // itemsPerPage 20, label 5, productType 0 gives
            // "/v2/payment/products?page=1&ipp=20&currency_id=3&label=5&type=0".
            sb.append("&currency_id=").append(currencyId == 2 ? 3 : currencyId);
            if (label != null)
                sb.append("&label=").append(label);

            // A masterGroupName is allowed only with productType 3. Example: a name with
            // productType 0 fails here with ILLEGAL_ARGUMENT before the switch is reached.
            if (masterGroupName != null && productType != 3) {
                CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, "Unsupported productType with masterGroupName: " + productType);
                return;
            }
            switch (productType) {
                case 0:
                case 1:
                case 2:
                    sb.append("&type=").append(productType);
                    break;
                case 3:
                    try {
                        // For productType 3 the name is required and must pass IdValidator. It is
                        // then URL-encoded before it joins the query.
                        IdValidator.validate(masterGroupName);
                    } catch (IllegalArgumentException e) {
                        CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, "masterGroupName required");
                        return;
                    }
                    masterGroupName = EncodingUtil.urlEncode(masterGroupName);
                    sb
                            .append("&type=").append(productType).append("&master_group_name=").append(masterGroupName);
                    break;
                default:
                    CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, "Unsupported productType: " + productType);
                    return;
            }

            // Currency 2 goes through the billing helper, with a ProductsCallback wrapping the
            // caller's callback, so init() must have run. Other ids, including 98 and 99 from
            // restoreInternal, go straight to the server.
            if (currencyId == 2) {
                instance.helper.fetchPath(sb.toString(), new ProductsCallback(callback));
            } else {
                new SakashoRequest()
                        .setApiPath(sb.toString())
                        .send(new CookedResponseDelegate(callback));
            }
        }
    }

    /**
     * 商品の購入
     */
    public static void purchaseCurrency(final int productId, final int quantity, final int currencyId, final ApiCallback callback) {
        // All checks and the dispatch run inside SakashoSystem.runOnMainThread, so argument errors
        // also reach the callback from there, not from this call.
        SakashoSystem.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (SakashoSystem.dependsOnRalnevan()) {
                    if (currencyId != 1) {
                        CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
                        return;
                    }

                    new DebitPurchase(productId, quantity, callback).startPurchase();
                } else {
                    if (currencyId == 1) {
                        CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
                    } else if (currencyId == 2) {
                        // Currency 2 purchases go through PurchaseFlow with the shared helper and
                        // allow only a quantity of 1. Example: quantity 2 fails with
                        // ILLEGAL_ARGUMENT.
                        if (quantity != 1) {
                            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
                            return;
                        }
                        PurchaseFlow.purchaseProduct(instance.helper, productId, quantity, callback);
                    } else if (currencyId == 3 || currencyId < 100) {
                        CallbackUtil.sendError(callback, ErrorCode.CURRENCY_ID_NOT_FOUND, null);
                    } else {
                        new CurrencyPurchase(productId, quantity, currencyId, callback).send();
                    }
                }
            }
        });
    }

    /**
     * Only currency ids of 100 and up are accepted. Lower ids fail with ILLEGAL_ARGUMENT, not
     * CURRENCY_ID_NOT_FOUND as in purchaseCurrency. post is passed on as deleteSaveData.
     */
    public static void purchaseWithMasterGroup(final int productId, final int quantity, final int currencyId, final String[] dataNames, final String savedData, final boolean post, final ApiCallback callback) {
        // Dispatches inside SakashoSystem.runOnMainThread, like purchaseCurrency, so even argument
        // errors arrive from there.
        SakashoSystem.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (SakashoSystem.dependsOnRalnevan()) {
                    CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
                } else if (currencyId >= 100) {
                    new CurrencyPurchase(productId, quantity, currencyId, callback).sendWithSavedData(dataNames, savedData, post);
                } else {
                    CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
                }
            }
        });
    }

    /**
     * ボックス構成の取得
     *
     */
    public static void getBoxMaster(int boxProductId, int round, ApiCallback callback) {
        // Sent as the round query parameter. Example: boxProductId 12, round 2
        // gives "/v1/payment/lot_products/12/box_master?round=2".
        StringBuilder sb = new StringBuilder();
        sb
                .append("/v1/payment/").append("lot_products/").append(boxProductId).append("/box_master");
        sb.append("?round=").append(round);
        new SakashoRequest()
                .setApiPath(sb.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * ボックスの取得
     */
    public static void getPlayerBox(int boxProductId, ApiCallback callback) {
        // Has no mode check and no id validation. Example: boxProductId 12 gives
        // "/v1/payment/lot_products/12/player_box".
        StringBuilder sb = new StringBuilder();
        sb
                .append("/v1/payment/").append("lot_products/").append(boxProductId).append("/player_box");
        new SakashoRequest()
                .setApiPath(sb.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * ボックスのアップグレード
     */
    public static void upgradePlayerBox(int boxProductId, ApiCallback callback) {
        StringBuilder sb = new StringBuilder();
        sb
                .append("/v1/payment/").append("lot_products/").append(boxProductId).append("/player_box/upgrade");
        // Uses the getPlayerBox path plus "/upgrade" and calls setHttpMethod(2), while the read
        // calls above leave the method unset.
        new SakashoRequest()
                .setApiPath(sb.toString())
                .setHttpMethod(2)
                .send(new CookedResponseDelegate(callback));
    }

    public static void getVirtualCurrencyBalances(int[] currencyIds, ApiCallback callback) {
        try {
            IdValidator.validate(currencyIds);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/v2/virtual_currency/balances/");
        // The ids are comma-joined after the trailing slash, with no mode check. Example: {100,
        // 101} gives "/v2/virtual_currency/balances/100,101".
        for (int i = 0; i < currencyIds.length; ++i) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(currencyIds[i]);
        }
        new SakashoRequest()
                .setApiPath(sb.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * Lists products with currency 98 before recovery and passes all=false to
     * PurchaseFlow.runRecoveryProcess.
     */
    public static void restore(ApiCallback callback) {
        restoreInternal(false, callback);
    }

    /**
     * Same as restore, but lists with currency 99 and passes all=true.
     */
    public static void restoreAll(ApiCallback callback) {
        restoreInternal(true, callback);
    }

    // 通貨ID 99 / 98 で商品一覧を取得してからリカバリ処理を行う
    private static void restoreInternal(final boolean all, final ApiCallback callback) {
        SakashoSystem.getLogger();
        // Asks for page 1 with 0 items per page and productType 1. The product list in the reply
        // is discarded; only its success lets recovery start. Because 98 and 99 are not 1, this
        // fails with UNSUPPORTED_API_CALLED when dependsOnRalnevan() is true.
        getProducts(all ? 99 : 98, null, 1, null, 1, 0, new ApiCallback() {
            @Override
            public void onSuccess(byte[] responseBody) {
                SakashoSystem.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Recovery runs inside SakashoSystem.runOnMainThread and reads instance at
                        // that moment, not when restore was called.
                        PurchaseFlow.runRecoveryProcess(instance.helper, all, callback);
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String error, byte[] responseBody) {
                // A failed product fetch is passed through unchanged, and recovery does not run.
                // With a null callback the failure is dropped.
                if (callback != null) {
                    callback.onFailure(responseCode, error, responseBody);
                }
            }

            @Override
            public int getCallId() {
                // Reports the caller's call id, or 0 when there is no callback, so the wrapper's
                // result stays tied to the original call.
                return callback != null ? callback.getCallId() : 0;
            }
        });
    }

    /**
     * 支払い情報をクリア
     */
    public static boolean clearStoredTransactions(String gameId) {
        // Always true when dependsOnRalnevan() is true. Otherwise returns the result of clearing the
        // stored key for gameId.
        if (SakashoSystem.dependsOnRalnevan()) {
            return true;
        } else {
            return BillingManager.clearTransactionKey(gameId);
        }
    }

    /**
     * Disposes the helper, then drops the helper and the instance. A second call, or a call before
     * init(), does nothing. Calls that read instance afterwards need init() to run again.
     */
    public static void dispose() {
        if (instance != null) {
            PaymentApi manager = instance;
            SakashoSystem.getLogger();
            if (manager.helper != null) {
                manager.helper.dispose();
                manager.helper = null;
            }

            instance = null;
        }
    }

    public static void getBoughtQuantityByGroup(int[] groupIds, ApiCallback callback) {
        try {
            IdValidator.validate(groupIds);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/v2/payment/").append("products_bought_quantity_by_group");
        // Has no mode check. The validated ids follow a slash, joined by Strings.join with "," as
        // the separator.
        sb.append("/").append(Strings.join(groupIds, ","));
        new SakashoRequest()
                .setApiPath(sb.toString())
                .send(new CookedResponseDelegate(callback));
    }
}
