/*
 * Stand-in for the install-tracking service's client: the members that the app calls, each logging
 * what it is given under the tag "Track".
 */
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public class Track {
	private static final String TAG = "Track";

	/**
	 * Each call here only logs; nothing reaches the tracking service, as it does with the real
	 * client.
	 */
	public static void start(Context context, int appId, String appKey) {
		Log.d(TAG, "start " + appId + " " + appKey);
	}

	public static void setOptionalParam(String name, String value) {
		Log.d(TAG, "setOptionalParam " + name + "=" + value);
	}

	public static void event(int eventId) {
		Log.d(TAG, "event " + eventId);
	}

	public static void payment(String itemName, float price, String currency, int quantity) {
		Log.d(TAG, "payment " + itemName + " " + price + " " + currency + " x" + quantity);
	}
}
