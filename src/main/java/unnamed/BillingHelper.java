/*
 * Wraps the store's in-app billing service. A SetupConnection receives the bound service and
 * checks support; the helper then starts the buy screen and turns the activity result into a
 * Purchase, while worker-thread runnables query owned purchases and product details and consume
 * purchases. Every asynchronous operation is bracketed by flagStartAsync and flagEndAsync, so
 * starting a second one before the first ends throws IllegalStateException. Results travel as
 * BillingResult codes: 0 is success, store codes pass through, and -1001 to -1008 mark local
 * failures. The workers skip their listener calls when the helper has been disposed by the time
 * they finish.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Talks to the store's billing service (in-app billing API version 3): setup over the bound
 * service, product details, the buy screen, owned purchases and their consumption. One
 * asynchronous operation runs at a time. Purchase data is accepted only when its signature
 * verifies against iabPublicKey.
 */
public class BillingHelper {
    public interface OnSetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnPurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /**
     * The purchases arrive in the order given, each with its result at the same index.
     */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results);
    }

    public interface InventoryListener {
        void onInventoryQueried(BillingResult result, Inventory inventory);
    }

    public interface OnSkuDetailsListener {
        void onSkuDetailsQueried(BillingResult result, Map<String, SkuDetails> skuDetailsMap);
    }

    private static final String TAG = BillingHelper.class.getSimpleName();
    /**
     * Sent as the first argument of every service call, including the support check in setup.
     */
    private static final int API_VERSION = 3;

    boolean debugLogging;
    /**
     * Set only by SetupConnection when the service reports in-app billing as supported;
     * checkSetupDone guards the purchase launch and result handling on it.
     */
    boolean setupDone;
    /**
     * checkNotDisposed throws on it, and the connection callback and the workers check it before
     * they report.
     */
    boolean disposed;
    ServiceConnection serviceConnection;
    Context context;
    String iabPublicKey;
    /**
     * Null until the service connects and again after it disconnects, so the query, consume and
     * launch calls need a connected service.
     */
    IInAppBillingService service;
    /**
     * Held from a successful launchPurchaseFlow until handleActivityResult; while it is null,
     * handleActivityResult ignores every result.
     */
    OnPurchaseListener purchaseListener;
    int purchaseRequestCode;
    /**
     * Both fields are guarded by the synchronized flag methods, because workers end their
     * operations on their own threads; asyncOperation names the running operation for the error
     * message.
     */
    private boolean asyncInProgress;
    private String asyncOperation = "";

    public BillingHelper(Context context, String base64PublicKey) {
        // Only the application context is kept, so the helper does not hold on to a caller's
        // activity.
        this.context = context.getApplicationContext();
        this.iabPublicKey = base64PublicKey;
    }

    void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("Billing helper was disposed of, so it cannot be used.");
        }
    }

    void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
        }
    }

    synchronized void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * There is no check that an operation is running; ending when none runs just clears the fields
     * again.
     */
    synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * Asks the store for the buy screen and starts it for a result, which comes back through
     * handleActivityResult. A store that refuses ends the flow at once with its response code.
     */
    void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, OnPurchaseListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // The flag is taken before calling the store; each failure path below releases it, while a
        // successful launch keeps it until handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        BillingResult failure;
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A code of 0 is the store's OK; any other code ends the flow with that code, e.g. a
            // response of 7 becomes BillingResult(7, "Unable to buy item").
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The request code and listener are stored before the intent starts so the result
                // can be matched to this flow.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new BillingResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new BillingResult(-1004, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new BillingResult(-1001, "Remote exception while starting purchase flow");
        }
        // Clears a listener stored before a failed send, so a later result with the same request
        // code is not taken for this flow.
        purchaseListener = null;
        flagEndAsync();
        if (listener != null) {
            listener.onPurchaseFinished(failure, null);
        }
    }

    /**
     * Ends the purchase flow started under requestCode; false for any other request. A user who
     * leaves the buy screen gives -1005; a purchase whose signature does not verify gives -1003.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one with no purchase pending, is left for the
        // caller to handle.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The async flag is released before the result is worked out, so the listener may start a
        // new operation.
        flagEndAsync();

        BillingResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra reads as 0 and counts as OK.
        int responseCode = data != null ? data.getIntExtra("RESPONSE_CODE", 0) : 0;
        // The checks run from the activity's result code to the store's code to the data:
        // RESULT_OK with RESPONSE_CODE 7 gives code 7, and RESULT_OK with code 0 but no signature
        // gives -1008.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(-1005, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new BillingResult(-1006, "Unknown purchase response.");
        } else if (responseCode != 0) {
            result = new BillingResult(responseCode, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || dataSignature == null) {
                result = new BillingResult(-1008, "The store returned no purchase data or signature.");
            } else if (!SignatureVerifier.verify(iabPublicKey, purchaseData, dataSignature)) {
                result = new BillingResult(-1003, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, dataSignature);
                    result = new BillingResult(0, "Success");
                } catch (JSONException e) {
                    result = new BillingResult(-1002, "Failed to parse purchase data.");
                }
            }
        }

        // The listener is cleared before it is called, so one that launches another purchase keeps
        // the listener that launch stores.
        OnPurchaseListener listener = purchaseListener;
        purchaseListener = null;
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Fills the caller's map keyed by productId and returns a code; after a parse failure partway
     * through, entries already added stay in the map.
     */
    BillingResult querySkuDetails(String itemType, List<String> skus, Map<String, SkuDetails> details) {
        try {
            Bundle query = new Bundle();
            // Copied into an ArrayList because the Bundle only stores a string list of that type.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
            Bundle answer = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
            int response = answer.getInt("RESPONSE_CODE");
            if (response != 0) {
                return new BillingResult(response, "Error querying sku details.");
            }
            for (String json : answer.getStringArrayList("DETAILS_LIST")) {
                SkuDetails sku = new SkuDetails(itemType, json);
                details.put(sku.productId, sku);
            }
            return new BillingResult(0, "Sku details queried.");
        } catch (RemoteException e) {
            return new BillingResult(-1001, "Remote exception while querying sku details.");
        } catch (JSONException e) {
            return new BillingResult(-1002, "Error parsing sku details.");
        }
    }

    /**
     * Fills the inventory with the owned purchases, page by page. A purchase whose signature does
     * not verify fails the whole query.
     */
    BillingResult queryPurchases(Inventory inventory) {
        try {
            String continuationToken = null;
            // A null token asks for the first page, each page's continuation token asks for the
            // next, and an empty or missing token ends the loop.
            do {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), "inapp", continuationToken);
                int response = owned.getInt("RESPONSE_CODE");
                if (response != 0) {
                    return new BillingResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are read in step, by index.
                for (int i = 0; i < dataList.size(); ++i) {
                    if (!SignatureVerifier.verify(iabPublicKey, dataList.get(i), signatureList.get(i))) {
                        return new BillingResult(-1003, "Signature verification failed for an owned purchase.");
                    }
                    Purchase purchase = new Purchase(dataList.get(i), signatureList.get(i));
                    // Keyed by SKU, so a later purchase of the same SKU replaces an earlier one.
                    inventory.purchaseMap.put(purchase.sku, purchase);
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));
            return new BillingResult(0, "Inventory refresh successful.");
        } catch (RemoteException e) {
            return new BillingResult(-1001, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new BillingResult(-1002, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /**
     * Consumes a single purchase without touching the async flag; ConsumeTask calls it once per
     * purchase and ends the flag itself.
     */
    BillingResult consume(Purchase purchase) {
        // Without a token the store is not asked at all and -1007 is returned.
        if (TextUtils.isEmpty(purchase.token)) {
            return new BillingResult(-1007, "Purchase is missing token for sku: " + purchase.sku);
        }
        try {
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
            // The store's response code passes through unchanged; only the message depends on
            // whether it is 0.
            return new BillingResult(response, (response == 0 ? "Consumed sku " : "Error consuming sku ") + purchase.sku);
        } catch (RemoteException e) {
            return new BillingResult(-1001, "Remote exception while consuming sku " + purchase.sku);
        }
    }

    /**
     * Setup: the connection to the store's billing service, which must support in-app items.
     */
    static final class SetupConnection implements ServiceConnection {
        private final BillingHelper helper;
        private final OnSetupListener listener;

        SetupConnection(BillingHelper helper, OnSetupListener listener) {
            this.helper = helper;
            this.listener = listener;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            helper.logDebug("Billing service disconnected.");
            // Only the service is cleared here; setupDone keeps its value.
            helper.service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A helper disposed before the connection arrives gets no service, and its listener is
            // never called.
            if (helper.disposed) {
                return;
            }
            helper.logDebug("Billing service connected.");
            helper.service = IInAppBillingService.Stub.asInterface(binder);
            BillingResult result;
            try {
                // Only support for the in-app item type is checked.
                int response = helper.service.isBillingSupported(API_VERSION, helper.context.getPackageName(), "inapp");
                if (response == 0) {
                    helper.setupDone = true;
                    result = new BillingResult(0, "Setup successful.");
                } else {
                    result = new BillingResult(response, "Error checking for billing v3 support.");
                }
            } catch (RemoteException e) {
                result = new BillingResult(-1001, "RemoteException while setting up in-app billing.");
            }
            if (listener != null) {
                listener.onSetupFinished(result);
            }
        }
    }

    /**
     * The inventory query, run on a worker thread; the result is posted to the handler. With
     * querySkuDetails the store must also price the owned products and moreSkus.
     */
    static final class InventoryQuery implements Runnable {
        private final BillingHelper helper;
        private final boolean querySkuDetails;
        private final List<String> moreSkus;
        private final InventoryListener listener;
        private final Handler handler;

        InventoryQuery(BillingHelper helper, boolean querySkuDetails, List<String> moreSkus, InventoryListener listener, Handler handler) {
            this.helper = helper;
            this.querySkuDetails = querySkuDetails;
            this.moreSkus = moreSkus;
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void run() {
            // A fresh inventory on each run, so a failed query never mixes with results of an
            // earlier one.
            final Inventory inventory = new Inventory();
            BillingResult result = helper.queryPurchases(inventory);
            // Owned SKUs come first, then moreSkus: owning a with moreSkus [b] queries details for
            // a and b, and an owned SKU also in moreSkus is sent twice.
            List<String> skus = new ArrayList<String>(inventory.purchaseMap.keySet());
            if (moreSkus != null) {
                skus.addAll(moreSkus);
            }
            // A failing purchase query skips the details query and keeps its own code; a failing
            // details query replaces the success code.
            if (result.isSuccess() && querySkuDetails && !skus.isEmpty()) {
                result = helper.querySkuDetails("inapp", skus, new HashMap<String, SkuDetails>());
            }
            // Released before posting, so the listener may start the next operation from the
            // handler's thread.
            helper.flagEndAsync();
            final BillingResult finalResult = result;
            if (!helper.disposed && listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInventoryQueried(finalResult, inventory);
                    }
                });
            }
        }
    }

    /**
     * Consumes each purchase by its token on a worker thread; the results are posted to the
     * handler, the first one to the single listener, all of them to the multi listener.
     */
    static final class ConsumeTask implements Runnable {
        private final BillingHelper helper;
        private final List<Purchase> purchases;
        private final ConsumeFinishedListener singleListener;
        private final Handler handler;
        private final OnConsumeMultiFinishedListener multiListener;

        ConsumeTask(BillingHelper helper, List<Purchase> purchases, ConsumeFinishedListener singleListener, Handler handler, OnConsumeMultiFinishedListener multiListener) {
            this.helper = helper;
            this.purchases = purchases;
            this.singleListener = singleListener;
            this.handler = handler;
            this.multiListener = multiListener;
        }

        @Override
        public void run() {
            // One result per purchase in the same order; a failure on one purchase does not stop
            // the others.
            final List<BillingResult> results = new ArrayList<BillingResult>();
            for (Purchase purchase : purchases) {
                results.add(helper.consume(purchase));
            }
            helper.flagEndAsync();
            if (helper.disposed) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (singleListener != null) {
                        // The single listener receives only the first purchase and its result,
                        // which fits a one-purchase consume.
                        singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                    }
                    if (multiListener != null) {
                        multiListener.onConsumeMultiFinished(purchases, results);
                    }
                }
            });
        }
    }

    /**
     * The product-details query, run on a worker thread; the details, keyed by SKU, are posted to
     * the handler.
     */
    static final class SkuDetailsQuery implements Runnable {
        private final BillingHelper helper;
        private final String itemType;
        private final ArrayList<String> skus;
        private final OnSkuDetailsListener listener;
        private final Handler handler;

        SkuDetailsQuery(BillingHelper helper, String itemType, ArrayList<String> skus, OnSkuDetailsListener listener, Handler handler) {
            this.helper = helper;
            this.itemType = itemType;
            this.skus = skus;
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void run() {
            // The map is posted even on failure, when it may be empty or only partly filled.
            final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
            final BillingResult result = helper.querySkuDetails(itemType, skus, details);
            helper.flagEndAsync();
            if (!helper.disposed && listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSkuDetailsQueried(result, details);
                    }
                });
            }
        }
    }
}
