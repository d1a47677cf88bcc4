package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing product's listing details.
 */
public final class SkuDetails {
	String itemType;
	String json;
	String productId;
	String type;
	/**
	 * The formatted price.
	 */
	public String price;
	/**
	 * The product price in micro-units.
	 */
	public long priceAmountMicros;
	/**
	 * The currency code for the product price.
	 */
	public String priceCurrencyCode;
	/**
	 * The product name.
	 */
	public String title;
	/**
	 * Details of the product.
	 */
	public String description;

	/**
	 * The opt* getters never throw. Missing text fields become empty strings and a missing
	 * price_amount_micros becomes 0. Only input that is not a JSON object throws.
	 */
	public SkuDetails(final String itemType, final String json) throws JSONException {
		this.itemType = itemType;
		this.json = json;
		final JSONObject o = new JSONObject(this.json);

		productId = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		// Micro-units: 990000 means 0.99 in priceCurrencyCode.
		priceAmountMicros = o.optLong("price_amount_micros");
		priceCurrencyCode = o.optString("price_currency_code");
		title = o.optString("title");
		description = o.optString("description");
	}

	@Override
	public final String toString() {
		return "SkuDetails:" + json;
	}
}
