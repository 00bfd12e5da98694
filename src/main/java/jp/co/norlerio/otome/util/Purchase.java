/*
 * Parses one purchase JSON string in the constructor and keeps the raw text next to the fields
 * read from it.
 */
package jp.co.norlerio.otome.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it. toString() ends with the store's original purchase JSON,
 * which is what the purchase API is sent.
 */
public class Purchase {
	private final String originalJson;
	private final String sku;
	private final String developerPayload;
	private final String token;

	public Purchase(String purchaseJson) throws JSONException {
		JSONObject json = new JSONObject(purchaseJson);
		originalJson = purchaseJson;
		// productId and purchaseToken are required, and a missing one throws JSONException;
		// optString gives an empty developerPayload when it is absent.
		sku = json.getString("productId");
		developerPayload = json.optString("developerPayload");
		token = json.getString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + originalJson;
	}
}
