/*
 * Base for the app's Robolectric tests. Before each test it sets up a Wi-Fi MAC address, mounted
 * storage and a StoreStandIn that answers the billing bind, clears DownloadActivity's downloading
 * flag and starts an ApiServer; after each test it stops that server and any replacement
 * HttpServer. Helpers read the user-data preferences and build the expected SP_FILENAMES value.
 * Because the app does its work on background threads, waitFor and awaitDialog poll while idling
 * the main looper, so that posted callbacks run between checks.
 */
package jp.co.norlerio.otome;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.StoreStandIn;
import com.sun.net.httpserver.HttpServer;

import api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Callable;

/** The device's part and the API server stand-in, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Reported by the faked Wi-Fi connection info.
	 */
	static final String MAC = "AA:BB:CC:DD:EE:01";

	Application app;
	ApiServer server;
	StoreStandIn store;
	HttpServer answering;

	@Before
	public void startDeviceAndServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		store = prepareDevice(app);
		// The downloading flag is set through a static method, so it is cleared to stop one test's
		// state from leaking into the next.
		DownloadActivity.setDownloading(false);
		server = new ApiServer().start();
	}

	@After
	public void stopServer() {
		server.stop();
		if (answering != null) {
			answering.stop(0);
		}
	}

	/** A Wi-Fi MAC address, mounted external storage, and the store stand-in as billing service. */
	static StoreStandIn prepareDevice(Application app) {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress(MAC);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return serveStore(app, new StoreStandIn(app));
	}

	/** Makes this store the one that the app's billing bind reaches. */
	static StoreStandIn serveStore(Application app, StoreStandIn store) {
		// Matches the action and package that IabHelper.startSetup binds with, so the bind reaches
		// this store.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "Store"), store);
		return store;
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences(Const.SP_USER_DATA, Context.MODE_PRIVATE);
	}

	/** SP_FILENAMES as it stands once both of the server's files are downloaded. */
	static String heldFiles() {
		// Quoted name, colon and modification time, with entries joined by commas in this order.
		return "\"bg01.png\":" + new File(ApiServer.FILES, "bg01.png").lastModified()
				+ ",\"voice01.ogg\":" + new File(ApiServer.FILES, "voice01.ogg").lastModified();
	}

	/** A server at API_URL in the API server's place that gives every call this answer. */
	HttpServer answeringEveryCall(final String body) throws Exception {
		URI api = URI.create(app.getString(R.string.API_URL));
		// Binds API_URL's own host and port, so callers stop the ApiServer first to free that
		// port; stopServer later stops this server.
		answering = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
		answering.createContext("/", exchange -> {
			// The body is written as US-ASCII, so its length in characters equals its length in
			// bytes only for ASCII text.
			exchange.sendResponseHeaders(200, body.length());
			exchange.getResponseBody().write(body.getBytes("US-ASCII"));
			exchange.close();
		});
		answering.start();
		return answering;
	}

	/** Waits for an alert dialog with this message. */
	static AlertDialog awaitDialog(final String message) throws Exception {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog extends AlertDialog and may be the latest dialog, so it is excluded.
			return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()
					&& message.equals(shadowOf(dialog).getMessage().toString());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles the main looper so that work posted by the click handler runs before the caller
		// checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, so the loop ends after about 15 seconds without the condition
				// holding.
				fail("timed out");
			}
			// Sleeping gives the app's background threads time to finish between polls.
			Thread.sleep(20);
		}
	}
}
