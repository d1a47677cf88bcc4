/*
 * Builds and sends a purchase request for a product priced in a client virtual currency. The
 * constructor fixes the product, quantity, currency id and callback. send() posts them as a JSON
 * body to /v2/virtual_currency. sendWithSavedData() also adds a parsed saved-data object and puts
 * the data names in the path. Both methods report early failures through CallbackUtil.sendError
 * and return without sending anything. Otherwise they hand the callback to a
 * CookedResponseDelegate, so the result arrives from the request, not from the call.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyPurchase {
    private static String TAG = CurrencyPurchase.class.getSimpleName();

    private final int productId;
    private final int quantity;
    private final ApiCallback callback;
    /**
     * Sent as client_virtual_currency_id. Both callers in PaymentApi reach this class only with
     * ids of 100 and up.
     */
    private final int clientCurrencyId;

    public CurrencyPurchase(int productId, int quantity, int clientCurrencyId, ApiCallback callback) {
        this.productId = productId;
        this.quantity = quantity;
        this.callback = callback;
        this.clientCurrencyId = clientCurrencyId;
    }

    public void send() {
        SakashoSystem.getLogger();
        // product_id, quantity and client_virtual_currency_id come straight from the fields with
        // no range checks. A JSONException is reported with its own message, and no request
        // follows.
        JSONObject postJson = new JSONObject();
        try {
            postJson.put("product_id", productId);
            postJson.put("quantity", quantity);
            postJson.put("client_virtual_currency_id", clientCurrencyId);
        } catch (JSONException e) {
            CallbackUtil.sendError(callback, e.getMessage());
            return;
        }
        new SakashoRequest()
                .setApiPath("/v2/virtual_currency")
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(postJson.toString()))
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * dataNames are validated before savedData is parsed. savedData must parse as a JSON object,
     * or the call fails with PLAYER_DATA_JSON_PARSE_ERROR and nothing is sent.
     */
    public void sendWithSavedData(String[] dataNames, String savedData, boolean deleteSaveData) {
        try {
            IdValidator.validate(dataNames);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }
        SakashoSystem.getLogger();
        JSONObject playerSavedData;
        try {
            // The saved data goes into the body as a nested object under player_saved_data, not as
            // a string.
            playerSavedData = new JSONObject(savedData);
        } catch (JSONException e) {
            CallbackUtil.sendError(callback, ErrorCode.PLAYER_DATA_JSON_PARSE_ERROR, null);
            return;
        }

        JSONObject postJson = new JSONObject();
        try {
            postJson.put("product_id", productId);
            postJson.put("quantity", quantity);
            postJson.put("client_virtual_currency_id", clientCurrencyId);
            postJson.put("player_saved_data", playerSavedData);
        } catch (JSONException e) {
            CallbackUtil.sendError(callback, e.getMessage());
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Each id is URL-encoded, then the ids are comma-joined. dont_delete=true is always in the
        // query. deleteSaveData only chooses the value passed to setHttpMethod: 1 when true, 4 when
        // false.
        sb.append("/v2/virtual_currency/").append(EncodingUtil.joinUrlEncoded(dataNames, ","));
        sb.append("?dont_delete=true");
        // The body carries the same three fields as send() plus player_saved_data. Only the path,
        // the query and the setHttpMethod value differ.
        new SakashoRequest()
                .setApiPath(sb.toString())
                .setHttpMethod(deleteSaveData ? 1 : 4)
                .setRequestBody(new CookedRequestBody(postJson.toString()))
                .send(new CookedResponseDelegate(callback));
    }
}
