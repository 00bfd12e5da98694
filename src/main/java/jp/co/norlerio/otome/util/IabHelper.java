/*
 * Wraps the billing service binder. startSetup binds and reports through its listener once the
 * service connects, and queryInventoryAsync, launchPurchaseFlow and consumeAsync then use the
 * stored service. Query and consume make blocking binder calls on a new thread and post their
 * results back through mainHandler. A purchase spans two calls: launchPurchaseFlow stores the
 * request code and listener, and the activity must pass its onActivityResult to
 * handleActivityResult, which reports once and clears them. dispose unbinds and drops the service
 * and any pending listener.
 */
package jp.co.norlerio.otome.util;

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
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing (API version 3) through the store's billing service: setup, the owned purchases,
 * the purchase flow and consumption. Every listener is called on the main thread.
 */
public class IabHelper {
	static final String TAG = "IabHelper";
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	// このクラス自身のエラー
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_SERVICE_UNAVAILABLE = -1003;
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	private IInAppBillingService service;
	private ServiceConnection connection;
	private int purchaseRequestCode;
	/**
	 * A non-null listener marks a purchase flow waiting for handleActivityResult.
	 */
	private OnIabPurchaseFinishedListener purchaseListener;

	/** The public key is taken as the caller gives it; purchases are not signature-checked. */
	public IabHelper(Context context, String base64PublicKey) {
		// Holds the application context, so the binding is not tied to the caller's activity; the
		// key argument is not stored.
		this.context = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					result = service == null
							? new IabResult(IABHELPER_SERVICE_UNAVAILABLE, "Billing service unavailable")
							: new IabResult(service.isBillingSupported(API_VERSION, context.getPackageName(),
									ITEM_TYPE_INAPP), "Billing support checked");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup");
				}
				logDebug("Setup: " + result);
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, launchPurchaseFlow reports the service as unavailable.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When binding fails, the connection is dropped so dispose will not unbind it, and the
		// listener is called at once on the calling thread.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			listener.onIabSetupFinished(new IabResult(IABHELPER_SERVICE_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					// If a later page fails, purchases added from earlier pages stay in the
					// inventory handed to the listener.
					result = queryPurchases(inventory);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying purchases");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
				}
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String continuationToken = null;
		// Pages through owned purchases until the continuation token is null or empty.
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP,
					continuationToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error querying owned purchases");
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			for (String purchaseData : data) {
				inventory.purchases.add(new Purchase(purchaseData));
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null && !continuationToken.isEmpty());
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory query successful");
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		if (service == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SERVICE_UNAVAILABLE, "Billing service unavailable"), null);
			return;
		}
		IabResult failure;
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP,
					developerPayload);
			int response = getResponseCode(buy);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				// The request code and listener are stored only when the buy intent is actually
				// launched.
				purchaseRequestCode = requestCode;
				purchaseListener = listener;
				logDebug("Launching buy intent for " + sku);
				// The store's answer comes back through the activity's onActivityResult with this
				// request code.
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item");
		} catch (IntentSender.SendIntentException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send the buy intent");
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase");
		}
		// Failure paths clear any earlier pending listener and report on the calling thread.
		purchaseListener = null;
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Turns the store's answer to the purchase flow into a purchase or a failure for the listener.
	 * Returns false for another request code, which the caller handles itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Also returns false when no flow is pending, so a second result with the same code is
		// ignored.
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the callback, so the listener may start another purchase.
		purchaseListener = null;
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		// Example: the user backs out, so resultCode is RESULT_CANCELED and the extras have no
		// RESPONSE_CODE. getResponseCode returns 0, which is rewritten here to 1, user cancelled.
		if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		Purchase purchase = null;
		if (response == BILLING_RESPONSE_RESULT_OK) {
			try {
				// A missing or malformed INAPP_PURCHASE_DATA turns the result into
				// IABHELPER_BAD_RESPONSE, with no purchase.
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
			} catch (JSONException e) {
				response = IABHELPER_BAD_RESPONSE;
			} catch (NullPointerException e) {
				response = IABHELPER_BAD_RESPONSE;
			}
		}
		IabResult result = new IabResult(response, purchase != null ? "Purchase successful" : "Purchase failed");
		logDebug("Purchase: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// Consumption is keyed by the purchase token, not the SKU.
					int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consumption of " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming");
				}
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	public void dispose() {
		// Unbinds only if startSetup's bind succeeded; the fields are cleared either way.
		if (connection != null) {
			context.unbindService(connection);
		}
		connection = null;
		service = null;
		purchaseListener = null;
	}

	/** A missing response code means success, as the store leaves it out then. */
	private static int getResponseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		// Read as any Number, so the code may arrive boxed as an Integer or a Long.
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	private void logDebug(String message) {
		if (debugLogging) {
			Log.d(TAG, message);
		}
	}
}
