/*
 * Stand-in for the app store's buy screen: it ends at once with the result that the store's
 * service put into its intent.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivity extends Activity {
    static final String RESULT_CODE = "com.android.vending.billing.RESULT_CODE";
    static final String RESULT = "com.android.vending.billing.RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(getIntent().getIntExtra(RESULT_CODE, RESULT_CANCELED), (Intent) getIntent().getParcelableExtra(RESULT));
        finish();
    }
}
