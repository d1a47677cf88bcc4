package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one virtual-currency purchase request. The caller's currency id goes to the server as
 * client_virtual_currency_id.
 */
public class CurrencyPurchase {
    private static String TAG = CurrencyPurchase.class.getSimpleName();

    private final int productId;
    private final int quantity;
    private final ApiCallback callback;
    private final int clientCurrencyId;

    public CurrencyPurchase(int productId, int quantity, int clientCurrencyId, ApiCallback callback) {
        this.productId = productId;
        this.quantity = quantity;
        this.callback = callback;
        this.clientCurrencyId = clientCurrencyId;
    }

    public void send() {
        SakashoSystem.h();
        JSONObject postJson = new JSONObject();
        try {
            postJson.put("product_id", productId);
            postJson.put("quantity", quantity);
            postJson.put("client_virtual_currency_id", clientCurrencyId);
        } catch (JSONException e) {
            CallbackUtil.failWithMessage(callback, e.getMessage());
            return;
        }
        new SakashoRequest()
                .a("/v2/virtual_currency")
                .a(1)
                .a(new CookedRequestBody(postJson.toString()))
                .a(new CookedResponseDelegate(callback));
    }

    /**
     * currencyIds are validated before savedData is parsed. savedData must parse as a JSON object,
     * or the call fails with INVALID_JSON and nothing is sent.
     */
    public void sendWithSavedData(String[] currencyIds, String savedData, boolean deleteSaveData) {
        try {
            IdValidator.validateStringArray(currencyIds);
        } catch (IllegalArgumentException e) {
            CallbackUtil.fail(callback, ErrorCode.INVALID_PARAMETER, null);
            return;
        }
        SakashoSystem.h();
        JSONObject player_saved_data;
        try {
            player_saved_data = new JSONObject(savedData);
        } catch (JSONException e) {
            CallbackUtil.fail(callback, ErrorCode.INVALID_JSON, null);
            return;
        }

        JSONObject postJson = new JSONObject();
        try {
            postJson.put("product_id", productId);
            postJson.put("quantity", quantity);
            postJson.put("client_virtual_currency_id", clientCurrencyId);
            postJson.put("player_saved_data", player_saved_data);
        } catch (JSONException e) {
            CallbackUtil.failWithMessage(callback, e.getMessage());
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Each id is URL-encoded, then the ids are comma-joined. dont_delete=true is always in the
        // query. deleteSaveData only chooses the value passed to .a: 1 when true, 4 when false.
        sb.append("/v2/virtual_currency/").append(EncodingUtil.joinUrlEncoded(currencyIds, ","));
        sb.append("?dont_delete=true");
        new SakashoRequest()
                .a(sb.toString())
                .a(deleteSaveData ? 1 : 4)
                .a(new CookedRequestBody(postJson.toString()))
                .a(new CookedResponseDelegate(callback));
    }
}
