/*
 * These tests check Top's start-up paths against ApiServer. On first launch Top registers, and on
 * its next resume it asks DownloadActivity for the listed files. On a later launch with every file
 * held, its buttons open MainActivity in HOME or ACTION mode. A stopped server or an unreadable
 * answer brings the RETRY dialog, whose positive button asks again. Maintenance brings a dialog
 * that restarts Top.
 */
package jp.co.norlerio.otome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import api.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class TopTest extends AppTest {
	static final String RETRY = "通信環境の良いところで再度接続してください";
	static final String MAINTENANCE = "現在メンテナンス中です\nしばらくお待ち下さい。";

	@Test
	public void firstLaunchAsksForTheDownloadListWhenResumedNext() throws Exception {
		prefs().edit().putString(Const.SP_REG_ID, "reg-1").commit();
		ActivityController<Top> top = Robolectric.buildActivity(Top.class).setup();
		waitFor(() -> prefs().contains(Const.SP_UDID));
		// Until Top is resumed again the button starts nothing.
		top.get().findViewById(R.id.button01).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());

		// pause().resume() stands for returning to Top, and the download request is started from
		// it.
		top.pause().resume();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		IntentForResult download = shadowOf(top.get()).getNextStartedActivityForResult();
		assertEquals(Top.RC_REQUEST_DOWNLOAD, download.requestCode);
		// assertArrayEquals checks both the file names and their order.
		assertArrayEquals(new String[] {"bg01.png", "voice01.ogg"}, download.intent.getStringArrayExtra("DL_LIST"));
		assertTrue(DownloadActivity.isDownloading());
		// Returning RESULT_OK for the download clears the downloading flag that was set when it
		// started.
		shadowOf(top.get()).receiveResult(download.intent, Activity.RESULT_OK, null);
		assertFalse(DownloadActivity.isDownloading());
	}

	@Test
	public void laterLaunchWithEveryFileHeldOpensTheMenu() throws Exception {
		// The first Top registers and saves the UDID. Only then are the held files recorded, so
		// the second Top starts as a later launch.
		Robolectric.buildActivity(Top.class).setup();
		waitFor(() -> prefs().contains(Const.SP_UDID));
		prefs().edit().putString(Const.SP_FILENAMES, heldFiles()).commit();
		final Top top = Robolectric.buildActivity(Top.class).setup().get();
		// No activity is started here, so the test waits on Top's initEnd flag instead.
		waitFor(() -> top.initEnd);
		assertFalse(DownloadActivity.isDownloading());

		top.findViewById(R.id.button01).performClick();
		assertEquals("HOME", shadowOf(app).getNextStartedActivity().getStringExtra("HOME_TYPE"));
		// button02 opens MainActivity in ACTION mode and also finishes Top.
		top.findViewById(R.id.button02).performClick();
		Intent action = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), action.getComponent().getClassName());
		assertEquals("ACTION", action.getStringExtra("HOME_TYPE"));
		assertTrue(top.isFinishing());
	}

	@Test
	public void unreadableOrFailedDownloadListOffersARetryThatAsksAgain() throws Exception {
		prefs().edit().putString(Const.SP_UDID, "udid-1").commit();
		server.stop();
		// With this server answering, the download list cannot be read and the retry dialog
		// appears.
		HttpServer unreadable = answeringEveryCall("{\"first\":false,\"id\":\"udid-1\"}");
		Top top = Robolectric.buildActivity(Top.class).setup().get();
		AlertDialog retry = awaitDialog(RETRY);
		// With no server at all, the first retry fails and shows the same text again. The second
		// retry, after ApiServer is back, reaches DownloadActivity.
		unreadable.stop(0);
		click(retry, AlertDialog.BUTTON_POSITIVE);
		awaitDialog(RETRY);
		server = new ApiServer().start();
		click(retry, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(DownloadActivity.class.getName(), shadowOf(top).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void failedRegistrationRetriesAndMaintenanceRestartsTop() throws Exception {
		// With no server, registration ends in the retry dialog. The UDID is saved only after the
		// retry succeeds.
		server.stop();
		Robolectric.buildActivity(Top.class).setup();
		AlertDialog retry = awaitDialog(RETRY);
		server = new ApiServer().start();
		click(retry, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> prefs().contains(Const.SP_UDID));

		// In maintenance, the dialog's positive button starts a new Top and finishes this one.
		server.maintenance = true;
		Top top = Robolectric.buildActivity(Top.class).setup().get();
		click(awaitDialog(MAINTENANCE), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Top.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(top.isFinishing());
	}
}
