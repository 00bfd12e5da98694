/*
 * These tests drive MainActivity's point purchases against StoreStandIn and ApiServer. Each
 * purchase starts from the page, is paid with store.pay, and its result is handed to
 * onActivityResult by the test itself. A purchase counts as finished when the page has loaded
 * COMPLETION and the store owns nothing, meaning it was both sent and consumed. Along the way the
 * tests check log lines, the sp_result and SKU preferences, and the dialogs shown for refused,
 * failed and maintenance cases.
 */
package jp.co.norlerio.otome;

import static jp.co.norlerio.otome.MainActivityTest.game;
import static jp.co.norlerio.otome.MainActivityTest.loaded;
import static jp.co.norlerio.otome.MainActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.android.vending.billing.StoreStandIn;

import api.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class PurchaseTest extends AppTest {
	/**
	 * This must match the productId in listPrice's details. Those details carry the ¥120 and JPY
	 * that the tracked payment line is expected to show as 120.0 JPY.
	 */
	static final String SKU = "point100";
	/**
	 * The page is given this URL once a purchase is fully handled, and the tests wait for it
	 * through loaded().
	 */
	static final String COMPLETION = "javascript:window.Game.point_shop.completion();";

	@Before
	public void listPrice() throws Exception {
		store.addSkuDetails("{\"productId\":\"point100\",\"price\":\"¥120\",\"price_currency_code\":\"JPY\"}");
	}

	/**
	 * The store answers with every owned item whatever version and type are asked for. An empty
	 * list therefore means every pay() purchase has been consumed.
	 */
	private boolean ownsNothing(StoreStandIn store) {
		return store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
	}

	/**
	 * Every line logged under the tag so far is searched, so a line from an earlier step of the
	 * same test still matches.
	 */
	private boolean logged(String tag, String part) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/** Starts the purchase from the page; the store's answer is the test's own. */
	private void buy(MainActivity game, Intent storeAnswer, int resultCode) {
		page(game, "action:purchase//" + SKU);
		// This request code shows the store's buy intent was started. Nothing in the test answers
		// that intent, so the result is delivered by hand on the next line.
		assertEquals(MainActivity.RC_REQUEST_PURCHASE, shadowOf(game).getLastIntentSenderRequest().requestCode);
		game.onActivityResult(MainActivity.RC_REQUEST_PURCHASE, resultCode, storeAnswer);
	}

	@Test
	public void paidPurchaseIsTrackedSentConsumedAndCompleted() throws Exception {
		final MainActivity game = game("HOME").get();
		// The purchase starts only once the helper exists and the first inventory query has logged
		// its end.
		waitFor(() -> game.mHelper != null && logged("OTOME", "Initial inventory query finished"));
		buy(game, store.pay(SKU, ""), Activity.RESULT_OK);
		// This is checked straight after the result, with no wait, so the tracking line must
		// already be logged by then.
		assertTrue(logged("Track", "payment point100 120.0 JPY x1"));
		assertEquals(SKU, prefs().getString(Const.SP_SKU_ID, null));
		waitFor(() -> COMPLETION.equals(loaded(game)) && ownsNothing(store));
		// An empty sp_result shows nothing is left waiting to be sent.
		assertEquals("", prefs().getString("sp_result", null));
	}

	@Test
	public void ownedPurchasesFoundAtStartAreEachSentAndConsumed() throws Exception {
		// Both items are owned before the screen opens. The first inventory query must find them,
		// and each must be sent and consumed without any purchase from the page.
		store.pay(SKU, "");
		store.pay("point500", "");
		final MainActivity game = game("HOME").get();
		waitFor(() -> COMPLETION.equals(loaded(game)) && ownsNothing(store));
	}

	@Test
	public void purchaseSentWhileTheScreenClosesStillCompletes() throws Exception {
		ActivityController<MainActivity> controller = game("HOME");
		final MainActivity game = controller.get();
		waitFor(() -> logged("OTOME", "Initial inventory query finished"));
		buy(game, store.pay(SKU, ""), Activity.RESULT_OK);
		// Destroying the activity right after the result checks that sending and consuming go on
		// without it.
		controller.destroy();
		waitFor(() -> COMPLETION.equals(loaded(game)));
	}

	@Test
	public void pendingCancelledFailedAndMaintenancePurchases() throws Exception {
		final MainActivity game = game("HOME").get();
		waitFor(() -> logged("OTOME", "Initial inventory query finished"));
		// A non-empty sp_result marks an earlier purchase as unsent. The page's purchase is then
		// refused with the error dialog and no buy intent is started.
		prefs().edit().putString("sp_result", "PurchaseInfo:{}").commit();
		page(game, "action:purchase//" + SKU);
		awaitDialog("ポイント購入でエラーが発生しました。お手数ですがアプリを再起動してください");
		assertNull(shadowOf(game).getLastIntentSenderRequest());
		prefs().edit().putString("sp_result", "").commit();

		// A cancel with no data only logs the error, and sp_result stays empty.
		buy(game, null, Activity.RESULT_CANCELED);
		assertTrue(logged("OTOME", "Error purchasing"));
		assertEquals("", prefs().getString("sp_result", null));

		// With the server down, the paid purchase is kept in sp_result and a retry dialog appears.
		// Pressing its positive button sends the purchase once the server is back.
		server.stop();
		buy(game, store.pay(SKU, ""), Activity.RESULT_OK);
		AlertDialog retry = awaitDialog(TopTest.RETRY);
		assertTrue(prefs().getString("sp_result", "").contains("\"productId\":\"point100\""));
		server = new ApiServer().start();
		click(retry, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> COMPLETION.equals(loaded(game)) && ownsNothing(store));

		// During maintenance the maintenance dialog appears and the item stays owned, unconsumed.
		server.maintenance = true;
		buy(game, store.pay(SKU, ""), Activity.RESULT_OK);
		awaitDialog(TopTest.MAINTENANCE);
		assertFalse(ownsNothing(store));
	}

	@Test
	public void billingNotSupportedEndsSetupWithoutAnInventoryQuery() throws Exception {
		// An array lets the anonymous subclass record that getPurchases was called.
		final boolean[] queried = {false};
		StoreStandIn unsupported = new StoreStandIn(app) {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				// 3 is the billing service's billing-unavailable response code.
				return 3;
			}

			@Override
			public synchronized android.os.Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				queried[0] = true;
				return super.getPurchases(apiVersion, packageName, type, token);
			}
		};
		serveStore(app, unsupported);
		game("HOME");
		waitFor(() -> logged("OTOME", "Problem setting up in-app billing"));
		// The sleep and idle give any query queued after setup the chance to run before the test
		// checks that none was made.
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(queried[0]);
	}
}
