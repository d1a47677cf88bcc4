package jp.obtarel.sakasho.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.PurchaseFlow;

/**
 * The screen under the store's buy screen during a purchase. It takes the purchase over from
 * PurchaseFlow (which gives up after 5 s without it), starts the store's buy screen and hands its
 * result back. Leaving before a result cancels the purchase; PurchaseFlow finishes it at the end.
 */
public class SakashoIabPurchasingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PurchaseFlow.tryTakeOver()) {
            PurchaseFlow.continuePurchaseFlow(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PurchaseFlow.handlePurchasingResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        PurchaseFlow.cancelPurchase();
        super.onDestroy();
    }
}
