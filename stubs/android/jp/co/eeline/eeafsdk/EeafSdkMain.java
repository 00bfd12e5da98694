/*
 * Stand-in for the ad network's conversion client: the members that the app calls, each logging
 * what it is given under the tag "EeafSdkMain".
 */
package jp.co.eeline.eeafsdk;

import android.content.Context;
import android.util.Log;

public class EeafSdkMain {
	private static final String TAG = "EeafSdkMain";

	public static void adInit(Context context) {
		Log.d(TAG, "adInit");
	}

	/**
	 * Only logs; no conversion is sent to the ad network, as the real client sends it.
	 */
	public static void sendConversion(Context context, String conversionId, String userId) {
		Log.d(TAG, "sendConversion " + conversionId + " " + userId);
	}

	public static void sendConversion(Context context, String conversionId, String userId, int value) {
		Log.d(TAG, "sendConversion " + conversionId + " " + userId + " " + value);
	}

	public static void sendActiveUser(Context context) {
		Log.d(TAG, "sendActiveUser");
	}
}
