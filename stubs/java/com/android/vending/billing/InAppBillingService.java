/*
 * Stand-in for the device's app store billing service (package com.android.vending, bound with
 * the action com.android.vending.billing.InAppBillingService.BIND). It answers unpaid: billing
 * is supported, product details come from its own small catalogue, the buy screen ends with the
 * user cancelling, nothing is owned and so nothing can be consumed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {

    /** The store's products: SKU, price text, price in micros, currency, title. */
    static final String[][] CATALOGUE = {
            {"coin_100", "¥120", "120000000", "JPY", "100 coins"},
            {"coin_500", "¥600", "600000000", "JPY", "500 coins"},
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new Store(this);
    }

    public static class Store extends IInAppBillingService.Stub {
        protected final Context context;

        public Store(Context context) {
            this.context = context;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                for (String[] product : CATALOGUE) {
                    if (product[0].equals(sku)) {
                        try {
                            details.add(new JSONObject().put("productId", sku).put("type", type).put("price", product[1])
                                    .put("price_amount_micros", Long.parseLong(product[2])).put("price_currency_code", product[3])
                                    .put("title", product[4]).put("description", product[4]).toString());
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        /** The buy screen; here the user leaves it without paying. */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return buyScreen(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }

        /** A buy screen that ends with this result. */
        protected Bundle buyScreen(int resultCode, Intent result) {
            Intent screen = new Intent(context, BuyActivity.class)
                    .putExtra(BuyActivity.RESULT_CODE, resultCode).putExtra(BuyActivity.RESULT, result);
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return answer;
        }

        /** Nothing is owned: 8, item not owned. */
        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 8;
        }
    }
}
