/*
 * Tests DownloadActivity, HttpPostTask and the GIF classes against the local ApiServer. It covers
 * a full download that writes files under external storage and records them in SP_FILENAMES, a
 * retry after the server was down, a maintenance answer that sends the user to Top, and a missing
 * SD card. It also runs GifDecoder on two bundled GIFs, checks that GifView falls back to plain
 * images, and checks that an HttpPostTask file download shows no dialog.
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
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import api.ApiServer;

import jp.co.norlerio.otome.util.GifDecoder;
import jp.co.norlerio.otome.util.GifView;
import jp.co.norlerio.otome.util.HttpPostHandler;
import jp.co.norlerio.otome.util.HttpPostTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class DownloadActivityTest extends AppTest {

	private DownloadActivity download(String... names) {
		Intent intent = new Intent(app, DownloadActivity.class).putExtra("DL_LIST", names);
		// DL_LIST carries the file names, and setup() runs the activity through create, start and
		// resume.
		return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
	}

	private File held(String name) {
		// The directory the app downloads into, under external storage at Android/data/<package>.
		return new File(Environment.getExternalStorageDirectory() + "/Android/data/" + app.getPackageName(), name);
	}

	@Test
	public void downloadsEachFileRecordsItAndFinishes() throws Exception {
		final DownloadActivity activity = download("bg01.png", "voice01.ogg");
		// The first child of ImgContainer is the loading animation view.
		final GifView loading = (GifView) ((ViewGroup) activity.findViewById(R.id.ImgContainer)).getChildAt(0);
		// Also waits for the loading GifView to be laid out at width 64, so its background
		// decoding has finished before the asserts run.
		waitFor(() -> activity.isFinishing() && loading.getLayoutParams().width == 64);
		for (String name : new String[] {"bg01.png", "voice01.ogg"}) {
			assertArrayEquals(Files.readAllBytes(new File(ApiServer.FILES, name).toPath()), Files.readAllBytes(held(name).toPath()));
		}
		assertEquals(heldFiles(), prefs().getString(Const.SP_FILENAMES, ""));
		assertEquals("100%", ((TextView) activity.findViewById(R.id.load_progress)).getText().toString());
		ImageView lastRose = (ImageView) activity.findViewById(R.id.load_rose5);
		// At 100% the fifth rose shows the load_rose05_a drawable.
		assertEquals(R.drawable.load_rose05_a, shadowOf(lastRose.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void failedFileIsRetriedAndMaintenanceGoesToTop() throws Exception {
		// With the server down, the first request fails and the retry dialog appears.
		server.stop();
		DownloadActivity first = download("bg01.png");
		AlertDialog retry = awaitDialog(TopTest.RETRY);
		// A server is started before retry is clicked, so the second attempt succeeds.
		server = new ApiServer().start();
		click(retry, AlertDialog.BUTTON_POSITIVE);
		waitFor(first::isFinishing);
		assertTrue(held("bg01.png").exists());

		// The server now answers every call with its maintenance response.
		server.maintenance = true;
		DownloadActivity second = download("voice01.ogg");
		click(awaitDialog(TopTest.MAINTENANCE), AlertDialog.BUTTON_POSITIVE);
		assertTrue(second.isFinishing());
		Intent top = shadowOf(app).getNextStartedActivity();
		assertEquals(Top.class.getName(), top.getComponent().getClassName());
		// Top's own call after the maintenance still reads its answer
		server.maintenance = false;
		Robolectric.buildActivity(Top.class, top).setup();
		// A stored UDID shows that Top's own server call completed.
		waitFor(() -> prefs().contains(Const.SP_UDID));
	}

	@Test
	public void withoutSdCardOnlyAMessageShowsAndKeysAreSwallowed() {
		// Storage is removed before the activity is created, so it stops at the SD card message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		DownloadActivity activity = download("bg01.png");
		assertEquals("SDカードが必要です", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Back and search are both consumed, so the user cannot leave the message, and nothing is
		// downloaded.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertFalse(activity.isFinishing());
		assertFalse(held("bg01.png").exists());
	}

	@Test
	public void decodesFramesDelaysLocalColoursAndInterlacing() throws Exception {
		GifDecoder loadnow = new GifDecoder();
		loadnow.read(app.getResources().openRawResource(R.drawable.loadnow));
		assertEquals(2, loadnow.getFrameCount());
		// The second frame's delay, read from the file in hundredths of a second, comes back as
		// 400 ms.
		assertEquals(400, loadnow.getDelay(1));
		// The centre pixel changes colour between the two frames, so each frame is drawn with its
		// own colours.
		assertEquals(0xFFD81B60, loadnow.getFrame(0).getPixel(32, 32));
		assertEquals(0xFFF8BBD0, loadnow.getFrame(1).getPixel(32, 32));

		GifDecoder interlaced = new GifDecoder();
		interlaced.read(app.getResources().openRawResource(R.drawable.pleasewait));
		Bitmap frame = interlaced.getFrame(0);
		// These rows come from different interlace passes, so they land on the right colours only
		// if rows are placed in pass order.
		assertEquals(0xFFFFFFFF, frame.getPixel(60, 2));
		assertEquals(0xFF6A1B9A, frame.getPixel(60, 5));
		assertEquals(0xFFFFFFFF, frame.getPixel(60, 21));
	}

	@Test
	public void gifViewShowsAnImageThatIsNotAGifAndThenTheOneGivenLast() throws Exception {
		final GifView view = new GifView(app);
		// A PNG is not a GIF, so GifDecoder throws and GifView shows it as a plain image, 32
		// pixels wide.
		view.setGif(new File(ApiServer.FILES, "bg01.png").getAbsolutePath());
		waitFor(() -> view.getLayoutParams() != null && view.getLayoutParams().width == 32);
		// The second call replaces the first image, and the width changes to 48.
		view.setGif(R.drawable.ic_launcher);
		waitFor(() -> view.getLayoutParams().width == 48);
	}

	@Test
	public void aDownloadKeepsItsHeadersFileAndNoDialogWhileAnotherCallIsBuilt() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] answer = new String[1];
		String url = app.getString(R.string.API_URL) + "download";
		HttpPostTask task = new HttpPostTask(screen, url, new HttpPostHandler() {
			public void onPostCompleted(String response, Map<String, String> headers) {
				answer[0] = headers.get(Const.CONTENT_TIMESTAMP);
			}

			public void onPostFailed(int http_status, String response) {
				answer[0] = "failed " + http_status;
			}
		});
		// The signature hashes the URL, file, t, uuid and API_ARGUMENT joined by semicolons,
		// matching the parameters added below.
		String signature = DownloadActivity.md5(url + ";bg01.png;1;udid-1;" + app.getString(R.string.API_ARGUMENT));
		task.setPostHeader(new String[] {"appver=1", signature, "udid-1"}, 3);
		task.addPostParam("t", "1");
		task.addPostParam("uuid", "udid-1");
		task.addPostParam("file", "bg01.png");
		// The parent directory is created first, because the download is written to this file.
		held("bg01.png").getParentFile().mkdirs();
		task.setFileDataDir(held("bg01.png"));
		// In download mode the body goes to the file, and the handler still receives the response
		// headers.
		task.setFileDownload(true);
		task.setShowDialog(false);
		// A second task is built but never run; the test checks that building it disturbs neither
		// the first task nor the dialog state.
		new HttpPostTask(screen, url, null);
		task.execute();
		waitFor(() -> answer[0] != null);
		// The CONTENT_TIMESTAMP header carries the server file's modification time.
		assertEquals(String.valueOf(new File(ApiServer.FILES, "bg01.png").lastModified()), answer[0]);
		assertArrayEquals(Files.readAllBytes(new File(ApiServer.FILES, "bg01.png").toPath()), Files.readAllBytes(held("bg01.png").toPath()));
		// No dialog was shown at all, neither by the task with setShowDialog(false) nor by the one
		// that was only built.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
