/*
 * Tests MainActivity's WebView screen: the start URL and device headers, URL interception, the
 * native button bar, sounds started by action: URLs, the volume panel, other page actions, history
 * back, and the download check that launches DownloadActivity. Each test builds the activity with
 * a HOME_TYPE extra through game(), drives it by passing URLs to the WebView client's
 * shouldOverrideUrlLoading through page(), and reads the outcome from the last loaded URL, the
 * MediaPlayer fields, preferences, started intents or log output.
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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import api.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.util.Map;

public class MainActivityTest extends AppTest {

	/** Robolectric's WebView keeps a history but does not answer canGoBackOrForward from it. */
	@Implements(WebView.class)
	public static class WebViewWithHistory extends ShadowWebView {
		@Implementation
		protected boolean canGoBackOrForward(int steps) {
			WebBackForwardList history = copyBackForwardList();
			// Example: with 3 entries and current index 2, steps of -2 give index 0, which is
			// true, and -3 gives -1, which is false.
			int index = history.getCurrentIndex() + steps;
			return index >= 0 && index < history.getSize();
		}
	}

	static ActivityController<MainActivity> game(String homeType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("HOME_TYPE", homeType);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	static boolean page(MainActivity game, String url) {
		// Returns true when the app handled the URL itself instead of letting the WebView load it.
		return shadowOf(game.webView).getWebViewClient().shouldOverrideUrlLoading(game.webView, url);
	}

	static String loaded(MainActivity game) {
		return shadowOf(game.webView).getLastLoadedUrl();
	}

	private void media(String... uris) {
		for (String uri : uris) {
			// Each data source must be registered before ShadowMediaPlayer can prepare it; here it
			// gets a duration of 1000 ms and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	private static String raw(String name) {
		// A raw resource addressed by name, matching the sound names used in the action URLs.
		return "android.resource://jp.co.norlerio.otome/raw/" + name;
	}

	@Test
	public void loadsTheStartPageSendingHeadersOnlyToOwnHostsAndFollowsTheButtons() throws Exception {
		// The UDID is stored before the activity is built, so the first load already carries it.
		prefs().edit().putString(Const.SP_UDID, "udid-1").commit();
		assertEquals(app.getString(R.string.ACTION_URL), loaded(game("ACTION").get()));
		MainActivity game = game("HOME").get();
		assertEquals(app.getString(R.string.HOME_URL), loaded(game));
		Map<String, String> headers = shadowOf(game.webView).getLastAdditionalHttpHeaders();
		assertEquals("udid-1", headers.get("X-DEC-DEVICE-ID"));
		assertEquals("app=android", headers.get("Cookie"));
		assertTrue(headers.get("X-DEC-DEVICE-INFO").startsWith("appver=1;model="));

		// A foreign host is loaded with no extra headers, while the app's own host at
		// localhost:8480 gets the device headers again.
		assertTrue(page(game, "http://example.com/news"));
		assertEquals("http://example.com/news", loaded(game));
		assertNull(shadowOf(game.webView).getLastAdditionalHttpHeaders());
		assertTrue(page(game, "https://localhost:8480/story"));
		assertEquals("udid-1", shadowOf(game.webView).getLastAdditionalHttpHeaders().get("X-DEC-DEVICE-ID"));

		int[] buttons = {R.id.item_button, R.id.home_button, R.id.closet_button, R.id.menu_button};
		// 0 marks the menu button, which calls into the page's JavaScript instead of loading a
		// URL.
		int[] urls = {R.string.USE_ITEM_URL, R.string.MY_PAGE_URL, R.string.CLOSET_URL, 0};
		for (int i = 0; i < buttons.length; i++) {
			game.findViewById(buttons[i]).performClick();
			assertEquals(urls[i] == 0 ? "javascript:window.Game.show_menu();" : app.getString(urls[i]), loaded(game));
		}

		// -2 is WebViewClient.ERROR_HOST_LOOKUP; confirming the error dialog reloads the URL that
		// failed.
		shadowOf(game.webView).getWebViewClient().onReceivedError(game.webView, -2, "host lookup", "http://localhost:8480/story");
		click(awaitDialog("通信エラーが発生しました。\n電波のいいところで\n再度試してください。"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://localhost:8480/story", loaded(game));
	}

	@Test
	public void playsEachSoundAndStopsThemWhilePaused() throws Exception {
		// Voices are played from the download directory, not from raw resources.
		String voice = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + app.getPackageName() + "/voice01.ogg";
		media(raw("bgm01"), raw("ok"), raw("loop01"), voice);
		ActivityController<MainActivity> controller = game("HOME");
		MainActivity game = controller.get();
		// bgm and seloop play looping, while se and voice play once.
		assertTrue(page(game, "action:bgm//bgm01"));
		assertTrue(game.mp.isPlaying() && game.mp.isLooping());
		page(game, "action:se//ok");
		assertTrue(game.mp_se.isPlaying());
		page(game, "action:seloop//loop01");
		assertTrue(game.mp_se_loop.isPlaying() && game.mp_se_loop.isLooping());
		page(game, "action:voice//voice01");
		assertTrue(game.mp_voice.isPlaying());
		shadowOf(game.mp_voice).invokeCompletionListener();
		// When a voice finishes, the page is told through Game.voice_end().
		assertEquals("javascript:window.Game.voice_end();", loaded(game));
		// The current players are kept to show that starting the same sound again releases the old
		// one, which reaches the END state.
		MediaPlayer loop = game.mp_se_loop;
		MediaPlayer firstVoice = game.mp_voice;
		page(game, "action:seloop//loop01");
		page(game, "action:voice//voice01");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(loop).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstVoice).getState());

		// Pausing stops the music and the looping effect, and resuming restarts both.
		controller.pause();
		assertFalse(game.mp.isPlaying() || game.mp_se_loop.isPlaying());
		controller.resume();
		assertTrue(game.mp.isPlaying() && game.mp_se_loop.isPlaying());

		page(game, "action:sestop//");
		page(game, "action:voicestop//");
		page(game, "action:bgmstop//");
		// Each stop action releases its player and sets the field to null.
		assertTrue(game.mp_se == null && game.mp_se_loop == null && game.mp_voice == null && game.mp == null);
	}

	@Test
	public void volumePanelSavesItsSettingsAndBackRestoresTheSavedVolume() throws Exception {
		media(raw("bgm01"), raw("ok"));
		MainActivity game = game("HOME").get();
		page(game, "action:bgm//bgm01");
		page(game, "action:bgmvolume//");
		View panel = game.findViewById(R.id.volume_control_background);
		assertEquals(View.VISIBLE, panel.getVisibility());
		((SeekBar) game.findViewById(R.id.seekBar1)).setProgress(80);
		((RadioButton) game.findViewById(R.id.se_off_radio)).setChecked(true);
		game.findViewById(R.id.vc_ok_button).performClick();
		assertEquals(View.INVISIBLE, panel.getVisibility());
		SharedPreferences saved = app.getSharedPreferences("bgm_volume", Context.MODE_PRIVATE);
		assertEquals(0.8f, saved.getFloat("bgm_volume", 0), 0.001f);
		assertFalse(saved.getBoolean("se_play", true));
		page(game, "action:se//ok");
		// With sound effects turned off, se actions create a player but do not start it.
		assertFalse(game.mp_se.isPlaying());

		page(game, "action:bgmvolume//");
		// Mute sets the working volume to 0; closing with back discards it and restores the saved
		// 0.8.
		game.findViewById(R.id.mute_button).performClick();
		assertEquals(0f, game.bgmVolume, 0f);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertEquals(0.8f, game.bgmVolume, 0.001f);

		// With the panel already closed, back asks whether to quit instead.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		click(awaitDialog("アプリを終了しますか？"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
	}

	@Test
	public void pageActions() throws Exception {
		prefs().edit().putString(Const.SP_UDID, "udid-1").commit();
		MainActivity game = game("HOME").get();
		page(game, "action:copy//invite-code");
		assertEquals("invite-code", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// The percent-encoded argument is decoded before the browser is opened.
		page(game, "action:openurl//http%3A%2F%2Fexample.com%2F%3Fa%3D1");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/?a=1", view.getDataString());
		// glayout hides the grey overlay.
		page(game, "action:glayout//");
		assertEquals(View.INVISIBLE, game.findViewById(R.id.frame_glay_out).getVisibility());

		page(game, "action:tutorialend//");
		page(game, "action:progress//partytrack/55");
		page(game, "action:progress//eeaf/cv1/300");
		page(game, "action:progress//eeaf/cv2");
		// The tutorial end and the partytrack progress are expected to log events under Track, and
		// the eeaf progress to log conversions under EeafSdkMain with the UDID and an optional
		// amount.
		assertTrue(logged("Track", "event 32115") && logged("Track", "event 55"));
		assertTrue(logged("EeafSdkMain", "sendConversion cv1 udid-1 300") && logged("EeafSdkMain", "sendConversion cv2 udid-1"));

		// neither the LINE app nor the store app is there: the store's web page opens
		String storePage = "http://play.google.com/store/apps/details?id=jp.naver.line.android";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(storePage)), browser);
		// Only the store's web page has a resolver, and checkActivities(true) makes starting an
		// unresolvable intent fail, so both the LINE and store app intents fail and the app falls
		// back to the browser.
		shadowOf(app).checkActivities(true);
		assertTrue(page(game, "line:msg/text/hello"));
		assertEquals(storePage, shadowOf(app).getNextStartedActivity().getDataString());

		page(game, "action:playmovie//");
		Intent movie = shadowOf(app).getNextStartedActivity();
		assertEquals(PlayMovie.class.getName(), movie.getComponent().getClassName());
		PlayMovie player = Robolectric.buildActivity(PlayMovie.class, movie).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.videoView);
		// The movie plays from the raw resource ok.
		assertEquals("android.resource://jp.co.norlerio.otome/" + R.raw.ok, shadowOf(video).getVideoURIString());
		// The player activity finishes when the movie completes.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}

	private static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Only an exact match on the whole message counts.
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	@Config(shadows = WebViewWithHistory.class)
	public void historyBackSkipsTheDownloadCheckRedirect() {
		MainActivity game = game("HOME").get();
		String domain = app.getString(R.string.HOME_DOMEIN);
		shadowOf(game.webView).pushEntryToHistory(domain + "/top");
		shadowOf(game.webView).pushEntryToHistory(domain + "/story");
		// The downloadcheck entry is the current page, so going back has to skip it.
		shadowOf(game.webView).pushEntryToHistory(domain + "/story?downloadcheck=1");
		page(game, "action:historyback//");
		// Back from story?downloadcheck=1 passes over /story and lands on /top.
		assertEquals(domain + "/top", game.webView.getUrl());
		game.findViewById(R.id.back_button_glay_out).performClick();
		// The back button on the grey overlay loads HOME_URL.
		assertEquals(app.getString(R.string.HOME_URL), loaded(game));
	}

	@Test
	public void downloadCheckDownloadsWhatIsMissingThenLoadsThePage() throws Exception {
		final MainActivity game = game("HOME").get();
		String domain = app.getString(R.string.HOME_DOMEIN);
		// The decoded path is loaded under HOME_DOMEIN once every file the server lists is on the
		// device.
		page(game, "action:downloadcheck//%2Fstory%3Fid%3D1");
		// The server's file list is fetched in the background, so the test waits for the download
		// screen to start.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		IntentForResult download = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(MainActivity.RC_REQUEST_DOWNLOAD, download.requestCode);
		assertArrayEquals(new String[] {"bg01.png", "voice01.ogg"}, download.intent.getStringArrayExtra("DL_LIST"));
		// A RESULT_OK from DownloadActivity makes the activity load the target page and clear the
		// downloading flag.
		shadowOf(game).receiveResult(download.intent, Activity.RESULT_OK, null);
		assertEquals(domain + "/story?id=1", loaded(game));
		assertFalse(DownloadActivity.isDownloading());

		// With SP_FILENAMES matching both server files, nothing is missing, so the page loads
		// without starting DownloadActivity.
		prefs().edit().putString(Const.SP_FILENAMES, heldFiles()).commit();
		page(game, "action:downloadcheck//%2Fstory%3Fid%3D2");
		waitFor(() -> loaded(game).endsWith("id=2"));
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertFalse(DownloadActivity.isDownloading());
	}

	@Test
	public void unreadableOrFailedDownloadListOffersARetryThatAsksAgain() throws Exception {
		server.stop();
		// An empty JSON object has no file list, so the answer counts as unreadable and a retry is
		// offered.
		HttpServer unreadable = answeringEveryCall("{}");
		MainActivity game = game("HOME").get();
		page(game, "action:downloadcheck//%2Fstory");
		AlertDialog retry = awaitDialog(TopTest.RETRY);
		// With no server left, the retry fails to connect and the same dialog message appears
		// again.
		unreadable.stop(0);
		click(retry, AlertDialog.BUTTON_POSITIVE);
		awaitDialog(TopTest.RETRY);
		// A working server is started before the next retry, so the list is read and the download
		// starts.
		server = new ApiServer().start();
		click(retry, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(MainActivity.RC_REQUEST_DOWNLOAD, shadowOf(game).getNextStartedActivityForResult().requestCode);
	}
}
