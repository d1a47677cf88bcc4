/*
 * Wraps an in-app billing helper for setup, purchase, consume and query calls, keeps a
 * device-stored JSON record of transactions keyed by product id, and offers static calls to the
 * payment transaction API. Instance methods delegate to one BillingHelper created in the
 * constructor. startSetup must precede consumePurchase, queryInventory and querySkuDetails, since
 * each of those first calls checkSetupDone. dispose nulls the helper, after which most calls
 * become no-ops or return false. The static saveTransaction, removeTransaction and
 * loadTransactions each read, change and rewrite the same SAKASHO_PAYMENT_TRANSACTION value,
 * shaped as {"transactions": {"<productId>": {...}}}, and async work runs on new threads that are
 * handed a Handler created on the calling thread.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {
    public interface SetupCallback {
        public void onDone();
    }

    public interface ResultCallback {
        public void onResult(boolean result);
    }

    /**
     * 端末に保存されたトランザクションを保持するためのクラス．
     */
    public static final class Transaction {
        /**
         * Key under which the record is stored: saveTransaction writes it as
         * String.valueOf(productId), and decode reads it as the first colon-separated field.
         */
        public int productId;
        public String transactionId;
        public String platformProductId;
        public int platformPrice;
        public long platformPriceAmountMicros;
        public String platformCurrencyCode;
        /**
         * loadTransactions defaults this to 1 when no value is stored; decode never sets it, so
         * decoded records keep 0.
         */
        public int recoveryAction;

        public Transaction() {}
        /**
         * A null platformPrice or platformPriceAmountMicros leaves that field at 0, which is how
         * loadTransactions passes through keys missing from the stored JSON.
         */
        public Transaction(int productId, String transactionId, String platformProductId,
                Integer platformPrice, Long platformPriceAmountMicros, String platformCurrencyCode, int recoveryAction) {
            this.productId = productId;
            this.transactionId = transactionId;
            this.platformProductId = platformProductId;
            if (null != platformPrice)
                this.platformPrice = platformPrice.intValue();
            if (null != platformPriceAmountMicros)
                this.platformPriceAmountMicros = platformPriceAmountMicros.longValue();
            this.platformCurrencyCode = platformCurrencyCode;
            this.recoveryAction = recoveryAction;


        }

        /**
         * エンコードされたトランザクション情報をデコードする．
         */
        public static Transaction decode(String s) {
            if (null == s)
                return null;
            // Expects
            // productId:transactionId:platformPrice:platformPriceAmountMicros:platformCurrencyCode,
            // so "5:abc:120:1200000000:JPY" gives productId 5, transactionId "abc", platformPrice
            // 120, micros 1200000000 and currency "JPY"; platformProductId is never decoded.
            Transaction ret = new Transaction();
            int pos = s.indexOf(":");
            if (pos < 0) {
                SakashoSystem.getLogger();
                new StringBuilder("Can't decode encoded transaction(productId): ").append(s);
                return null;
            }
            try {
                ret.productId = Integer.parseInt(s.substring(0, pos));
            } catch (Throwable t) {
                SakashoSystem.getLogger();
                new StringBuilder("Can't decode encoded transaction(productId): ").append(s);
                return null;
            }

            // Each later field runs from posPrev, just past the previous colon, up to the next
            // colon.
            int posPrev = pos + 1;
            pos = s.indexOf(":", posPrev);
            if (pos < 0) {
                SakashoSystem.getLogger();
                new StringBuilder("Can't decode encoded transaction(transactionId): ").append(s);
                return null;
            }
            String transactionId = s.substring(posPrev, pos);
            // The literal text "null" leaves the field at its default instead of storing the word.
            if (! transactionId.equals("null"))
                ret.transactionId = transactionId;

            posPrev = pos + 1;
            pos = s.indexOf(":", posPrev);
            if (pos < 0) {
                SakashoSystem.getLogger();
                new StringBuilder("Can't decode encoded transaction(platformPrice): ").append(s);
                return null;
            }
            String platformPrice = s.substring(posPrev, pos);
            if (! platformPrice.equals("null")) {
                try {
                    ret.platformPrice = Integer.parseInt(platformPrice);
                } catch (Throwable t) {
                    SakashoSystem.getLogger();
                    new StringBuilder("Can't decode encoded transaction(platformPrice): ").append(s);
                    return null;
                }
            }

            posPrev = pos + 1;
            // If there is no colon after the price, as in "5:abc:120:", the record is returned
            // with micros 0 and no currency rather than failing.
            pos = s.indexOf(":", posPrev);
            if (pos < 0) {
                SakashoSystem.getLogger();
                return ret;
            }
            String platformPriceAmountMicros = s.substring(posPrev, pos);
            // This segment gets no "null" check, so it must parse as a long or the whole decode
            // returns null.
            try {
                ret.platformPriceAmountMicros = Long.parseLong(platformPriceAmountMicros);
            } catch (Throwable t) {
                SakashoSystem.getLogger();
                new StringBuilder("Can't decode encoded transaction(platformPriceAmountMicros): ").append(s);
                return null;
            }

            posPrev = pos + 1;
            if (pos < 0) {
                SakashoSystem.getLogger();
                new StringBuilder("Can't decode encoded transaction(platformCurrencyCode): ").append(s);
                return null;
            }
            // Everything after the fourth colon is taken as the currency code, including any
            // further colons.
            String platformCurrencyCode = s.substring(posPrev);
            if (! platformCurrencyCode.equals("null"))
                ret.platformCurrencyCode = platformCurrencyCode;

            return ret;
        }

        @Override
        public final String toString() {
            return "Transaction [productId=" + productId
                    + ",transactionId=" + transactionId
                    + ",platformProductId=" + platformProductId
                    + ",platformPrice=" + platformPrice
                    + ",platformPriceAmountMicros=" + platformPriceAmountMicros
                    + ",platformCurrencyCode=" + platformCurrencyCode
                    + ",recoveryAction=" + recoveryAction
                    + "]";
        }
    }

    private static final String logTag = BillingManager.class.getSimpleName();

    /**
     * Set to null by dispose; methods either check for null or rely on the catch around their body
     * to turn the resulting exception into false.
     */
    private BillingHelper helper;

    public BillingManager(Context context) {
        helper = new BillingHelper(context, null);
    }

    public final void setDebugLogEnabled(boolean enabled) {
        if (null == helper)
            return;
        helper.checkNotDisposed();
        helper.debugLogging = enabled;
    }

    public final void startSetup(BillingHelper.OnSetupListener listener) {
        if (null == helper)
            return;
        helper.checkNotDisposed();
        // A second startSetup on the same helper throws instead of binding again.
        if (helper.setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        helper.logDebug("Starting in-app billing setup.");
        // The connection is stored on the helper before binding so dispose can unbind it later.
        helper.serviceConnection = new BillingHelper.SetupConnection(helper, listener);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pinning the package makes the intent explicit, which bindService requires on newer
        // Android versions, and limits the bind to that store app's service.
        serviceIntent.setPackage("com.android.vending");
        // If no service resolves, nothing is bound and the listener gets a failure result at once;
        // with a null listener the call simply ends.
        if (!helper.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            helper.context.bindService(serviceIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
        } else if (null != listener) {
            listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
        }
    }

    public final void setIabPublicKey(String base64PublicKey) {
        SakashoSystem.getLogger();
        new StringBuilder("setIabPublicKey(").append(base64PublicKey).append(")");
        if (null == helper)
            return;
        helper.iabPublicKey = base64PublicKey;
    }

    public final String getIabPublicKey() {
        if (null == helper)
            return null;
        return helper.iabPublicKey;
    }

    /**
     * 端末の決済用プリファレンスに，キーをproductIDにしたトランザクション情報を保存する.
     */
    public static boolean saveTransaction(boolean override, Transaction transaction) {
        SakashoSystem.getLogger();
        new StringBuilder("saveTransaction(").append(override).append(", ").append(transaction).append(")");
        // A missing or unparseable stored value starts a new empty model, so an unparseable value
        // is overwritten on save and its old entries are not kept.
        String json = SakashoSystem.getFromDevice("SAKASHO_PAYMENT_TRANSACTION");
        JSONObject model = null;
        if (null != json) {
            try {
                model = new JSONObject(json);
            } catch (JSONException e) {
                SakashoSystem.getLogger();
                new StringBuilder("Can't happen! json: ").append(json);
            }
        }
        if (null == model) {
            model = new JSONObject();
        }

        JSONObject transactions = model.optJSONObject("transactions");
        if (null == transactions) {
            transactions = new JSONObject();
            try {
                model.put("transactions", transactions);
            } catch (JSONException e) {
                SakashoSystem.getLogger();
                return false;
            }
        }

        try {
            JSONObject transactionModel = new JSONObject();
            if (null != transaction.transactionId) {
                transactionModel.put("transactionId", transaction.transactionId);
            }
            if (null != transaction.platformProductId) {
                transactionModel.put("platformProductId", transaction.platformProductId);
            }
            // Primitive fields are always written, so an unset price is stored as 0 and
            // loadTransactions reads it back as 0.
            transactionModel.put("platformPrice", transaction.platformPrice);
            transactionModel.put("platformPriceAmountMicros", transaction.platformPriceAmountMicros);
            transactionModel.put("platformCurrencyCode", transaction.platformCurrencyCode);
            transactionModel.put("recoveryAction", transaction.recoveryAction);

            String key = String.valueOf(transaction.productId);
            if (override || ! transactions.has(key)) {
                // 上書き許可の時は無条件置き換え，上書き禁止の時はなければ保存する．
                transactions.put(key, transactionModel);
            } else {
                // Reaching here means the key already exists and override is false; returning
                // before saveToDevice leaves the stored value unchanged, e.g. a second save for
                // product 5 without override returns false.
                SakashoSystem.getLogger();
                new StringBuilder("Transaction info already exists: ").append(transactions.get(key));
                return false;
            }
        } catch (JSONException e) {
            SakashoSystem.getLogger();
            return false;
        }

        // The whole model is rewritten on each save, including every other product's entry.
        SakashoSystem.saveToDevice("SAKASHO_PAYMENT_TRANSACTION", model.toString());
        SakashoSystem.getLogger();
        new StringBuilder("saved transaction json: ").append(model);
        return true;
    }

    /**
     * 端末の決済用プリファレンスから，キーをproductIDにしたトランザクション情報を削除する.
     */
    public static boolean removeTransaction(int productId) {
        SakashoSystem.getLogger();
        new StringBuilder("removeTransaction(").append(productId).append(")");
        String json = SakashoSystem.getFromDevice("SAKASHO_PAYMENT_TRANSACTION");
        // Nothing stored counts as success; false is returned only when the stored value can't be
        // parsed.
        if (null == json) {
            return true;
        }

        JSONObject model = null;
        try {
            model = new JSONObject(json);
        } catch (JSONException e) {
            SakashoSystem.getLogger();
            new StringBuilder("Can't parse transaction json: ").append(json);
            return false;
        }
        JSONObject transactions = model.optJSONObject("transactions");
        if (null != transactions) {
            transactions.remove(String.valueOf(productId));
            // The model is written back even when the key was absent, in which case its content is
            // unchanged.
            SakashoSystem.saveToDevice("SAKASHO_PAYMENT_TRANSACTION", model.toString());
        }
        return true;
    }

    /**
     * 端末の決済用プリファレンスから，トランザクション情報を読み出す.
     */
    public static List<Transaction> loadTransactions() {
        SakashoSystem.getLogger();
        String json = SakashoSystem.getFromDevice("SAKASHO_PAYMENT_TRANSACTION");
        SakashoSystem.getLogger();
        new StringBuilder("json: ").append(json);
        if (null == json) {
            SakashoSystem.getLogger();
            // Collections.emptyList() is immutable, so callers must not add to the result on the
            // empty paths.
            return Collections.emptyList();
        }
        JSONObject model = null;
        try {
            model = new JSONObject(json);
        } catch (JSONException e) {
            SakashoSystem.getLogger();
            new StringBuilder("Can't parse transaction json: ").append(json);
            return Collections.emptyList();
        }
        JSONObject transactions = model.optJSONObject("transactions");
        if (null == transactions) {
            SakashoSystem.getLogger();
            return Collections.emptyList();
        }

        List<Transaction> ret = new ArrayList<Transaction>();
        @SuppressWarnings("unchecked")
        Iterator<String> it = transactions.keys();
        while (it.hasNext()) {
            // Keys must be decimal integers. saveTransaction only writes
            // String.valueOf(productId), which parseInt below accepts.
            String productId = it.next();
            JSONObject transaction = transactions.optJSONObject(productId);
            if (null == transaction) {
                SakashoSystem.getLogger();
                new StringBuilder("[SKIP] Transaction value is empty somwhow. key: ").append(productId);
                continue;
            }

            // has() separates a missing key from a stored value; a missing key becomes null here
            // and ends up as 0 in the Transaction.
            Integer platformPrice = transaction.has("platformPrice") ?
                    transaction.optInt("platformPrice") : null;
            Long platformPriceAmountMicros = transaction.has("platformPriceAmountMicros") ?
                    transaction.optLong("platformPriceAmountMicros") : null;

            ret.add(new Transaction(
                    Integer.parseInt(productId),
                    JsonUtil.getString(transaction, "transactionId", null),
                    JsonUtil.getString(transaction, "platformProductId", null),
                    platformPrice,
                    platformPriceAmountMicros,
                    JsonUtil.getString(transaction, "platformCurrencyCode", null),
                    transaction.optInt("recoveryAction", 1)
            ));
        }
        return ret;
    }

    public static void fetchTransaction(String apiPath, ApiCallback callback) {
        // Only the path is set, leaving HTTP method and body at SakashoRequest's defaults;
        // fetchPath builds the same request.
        SakashoRequest req = new SakashoRequest();
        req.setApiPath(apiPath);
        req.send(new CookedResponseDelegate(callback));
    }

    /**
     * トランザクションの発帳APIを呼び出す．
     */
    public static void postTransaction(String requestBody, ApiCallback callback) {
        SakashoRequest req = new SakashoRequest();
        // requestBody is sent unchanged to the fixed transaction path, and CookedResponseDelegate
        // receives the response for callback.
        req.setApiPath("/v2/payment/transaction").setHttpMethod(1).setRequestBody(new CookedRequestBody(requestBody));
        req.send(new CookedResponseDelegate(callback));
    }

    public final boolean launchPurchaseFlow(Activity activity, String sku, BillingHelper.OnPurchaseListener listener, String payload) {
        boolean ret = false;
        try {
            // 10001 is the request code that cancelPurchase also uses; any Throwable from the
            // helper, including a NullPointerException after dispose, turns into false.
            helper.launchPurchaseFlow(activity, sku, "inapp", 10001, listener, payload);
            ret = true;
        } catch (Throwable t) {
            SakashoSystem.getLogger();
        }
        return ret;
    }

    public final boolean cancelPurchase() {
        Intent intent = new Intent();
        // Builds a synthetic OK result carrying response code -1012 and sends it down the same
        // path as a real activity result for request 10001.
        intent.putExtra("RESPONSE_CODE", -1012);
        return handleActivityResult(10001, Activity.RESULT_OK, intent);
    }

    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ret = false;
        try {
            ret = helper.handleActivityResult(requestCode, resultCode, data);
        } catch (Throwable t) {
            SakashoSystem.getLogger();
        }
        return ret;
    }

    /**
     * トランザクション情報を送信する．
     */
    public static void updateTransaction(String transactionId, String jsonBody, ApiCallback callback) {
        SakashoRequest req = new SakashoRequest();
        // The id is URL-encoded because it becomes a path segment.
        req.setApiPath("/v2/payment/transaction/" + EncodingUtil.urlEncode(transactionId)).setHttpMethod(1).setRequestBody(new CookedRequestBody(jsonBody));
        req.send(new CookedResponseDelegate(callback));
    }

    public static void sendTransactionAction(int productId, String transactionId, int action, ApiCallback callback) {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("action", action);
        } catch (JSONException e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(callback, ErrorCode.INTERNAL_CLIENT_ERROR, null);
        }

        String apiPath = null;
        // With a transaction id the request targets that transaction with method 2, otherwise the
        // product-keyed path with method 3; e.g. productId 7 and a null id give
        // "/v2/payment/product_transaction/7".
        int method = 3;
        if (null != transactionId) {
            apiPath = "/v2/payment/transaction/" + EncodingUtil.urlEncode(transactionId);
            method = 2;
        } else {
            apiPath = "/v2/payment/product_transaction/" + productId;
        }
        SakashoRequest req = new SakashoRequest();
        req.setApiPath(apiPath).setHttpMethod(method).setRequestBody(new CookedRequestBody(requestBody.toString()));
        req.send(new CookedResponseDelegate(callback));
    }

    static boolean clearTransactionKey(String key) {
        return SakashoSystem.removePreference(key, "SAKASHO_PAYMENT_TRANSACTION");
    }

    public static int parsePrice(SkuDetails sku) {
        int ret = 0;
        if (null == sku)
            return ret;

        // Keeps only ASCII digits of the display price, so "¥1,200" becomes "1200" and parses to
        // 1200.
        String formatted = sku.price;
        if (null != formatted) {
            StringBuilder normalizedPrice = new StringBuilder(formatted.length());
            for (int i = 0; i < formatted.length(); i ++) {
                char c = formatted.charAt(i);
                if ('0' <= c && c <= '9') {
                    normalizedPrice.append(c);
                }
            }
            SakashoSystem.getLogger();
            new StringBuilder("normalized price: ").append(normalizedPrice);
            try {
                // An empty digit string or one too large for int throws here and leaves ret at 0.
                ret = Integer.parseInt(normalizedPrice.toString());
            } catch (Throwable t) {
                SakashoSystem.getLogger();
                new StringBuilder("Can't parse formatted price: ").append(formatted);
            }
        } else {
            SakashoSystem.getLogger();
            new StringBuilder("formatted price is null").append(formatted);
        }
        // A zero from any cause falls back to micros divided by 1,000,000 and truncated, e.g.
        // 1200000000 micros gives 1200; non-positive micros keeps 0.
        if (0 == ret) {
            long micros = sku.priceAmountMicros;
            if (0 < micros) {
                ret = (int)(micros / 1000000);
            }
        }

        return ret;
    }

    public final boolean consumePurchase(Purchase purchase, BillingHelper.ConsumeFinishedListener listener) {
        boolean ret = false;
        try {
            // Any Throwable from these checks or from starting the thread is caught below and
            // turns into false.
            helper.checkNotDisposed();
            helper.checkSetupDone("consume");
            List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one; without one it throws and the method returns false.
            Handler handler = new Handler();
            // The async flag is set on this thread before the worker starts, so it is in place
            // before any work runs.
            helper.flagStartAsync("consume");
            new Thread(new BillingHelper.ConsumeTask(helper, purchases, listener, handler, null)).start();
            ret = true;
        } catch (Throwable t) {
            SakashoSystem.getLogger();
        }
        return ret;
    }

    public final boolean queryInventory(BillingHelper.InventoryListener listener) {
        boolean ret = false;
        try {
            // Here the Handler is made before the checks, so a thread without a Looper fails
            // before touching the helper.
            Handler handler = new Handler();
            helper.checkNotDisposed();
            helper.checkSetupDone("queryInventory");
            helper.flagStartAsync("refresh inventory");
            new Thread(new BillingHelper.InventoryQuery(helper, true, null, listener, handler)).start();
            ret = true;
        } catch (Throwable t) {
            SakashoSystem.getLogger();
        }
        return ret;
    }

    public final boolean querySkuDetails(ArrayList<String> skus, BillingHelper.OnSkuDetailsListener listener) {
        boolean ret = false;
        try {
            Handler handler = new Handler();
            helper.checkNotDisposed();
            helper.checkSetupDone("querySkuDetails");
            helper.flagStartAsync("querySkuDetails");
            // Only "inapp" SKUs are queried, the same type launchPurchaseFlow buys.
            new Thread(new BillingHelper.SkuDetailsQuery(helper, "inapp", skus, listener, handler)).start();
            ret = true;
        } catch (Throwable t) {
            SakashoSystem.getLogger();
        }
        return ret;
    }

    public final void dispose() {
        // Must run at most once: it dereferences helper here and ends by nulling it, so a second
        // call throws.
        helper.logDebug("Disposing.");
        helper.setupDone = false;
        if (null != helper.serviceConnection) {
            helper.logDebug("Unbinding from service.");
            // Unbinding happens only while a context remains; the fields are then cleared so the
            // helper holds no reference to the context, connection, service or listener.
            if (null != helper.context) {
                helper.context.unbindService(helper.serviceConnection);
            }
        }
        helper.disposed = true;
        helper.context = null;
        helper.serviceConnection = null;
        helper.service = null;
        helper.purchaseListener = null;
        helper = null;
    }

    public static void fetchPath(String apiPath, ApiCallback callback) {
        SakashoRequest req = new SakashoRequest();
        req.setApiPath(apiPath);
        req.send(new CookedResponseDelegate(callback));
    }
}
