package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its data (the receipt, kept as received for the signature
 * check and the server) and the store's signature over it.
 */
public class Purchase {
    final String originalJson;
    final String signature;
    final String sku;
    final String token;
    final String developerPayload;

    Purchase(String json, String signature) throws JSONException {
        this.originalJson = json;
        this.signature = signature;
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
        developerPayload = o.optString("developerPayload");
    }
}
