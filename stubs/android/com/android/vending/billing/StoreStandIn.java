/*
 * Stand-in for the store's billing service, bound in place of the store app (PhoneLauncher and the
 * tests bind it). It answers unpaid: billing is supported, nothing is owned, and the buy intent opens
 * nothing that pays. Only a test's own call to pay() makes a purchase, and to addSkuDetails() lists
 * an item's price.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreStandIn extends IInAppBillingService.Stub {
	static final int RESULT_OK = 0;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> skuDetails = new LinkedHashMap<String, String>();
	/** Purchase data of the owned items, by purchase token. */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();

	public StoreStandIn(Context context) {
		this.context = context;
	}

	/** A test's own call: the store lists this item's details, such as its price. */
	public synchronized void addSkuDetails(String detailsJson) throws JSONException {
		skuDetails.put(new JSONObject(detailsJson).getString("productId"), detailsJson);
	}

	/**
	 * A test's own call: the user pays for the item. It becomes owned, and the returned data is the
	 * store's answer to the buy intent.
	 */
	public synchronized Intent pay(String sku, String developerPayload) throws JSONException {
		String token = "token-" + (owned.size() + 1) + "-" + sku;
		String data = new JSONObject().put("orderId", "order-" + token)
				.put("packageName", context.getPackageName()).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
		owned.put(token, data);
		return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "");
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// This stub reports billing supported for any version, package and type. The real billing
		// service answers 3 (billing unavailable) for those it does not support.
		return RESULT_OK;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (skuDetails.containsKey(sku)) {
				details.add(skuDetails.get(sku));
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, 0));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Type and continuation token are ignored here: every owned item comes back in one page,
		// with no continuation token for paging.
		ArrayList<String> data = new ArrayList<String>(owned.values());
		ArrayList<String> signatures = new ArrayList<String>();
		for (int i = 0; i < data.size(); i++) {
			// Each signature is an empty string in this stub, whereas the real store signs each
			// purchase's data.
			signatures.add("");
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
