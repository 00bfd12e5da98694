package jp.co.norlerio.otome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplushTest extends AppTest {

	@Test
	public void storesMacAddressAndRegistrationThenOpensTop() throws Exception {
		final Splush splush = Robolectric.buildActivity(Splush.class).setup().get();
		final SharedPreferences prefs = app.getSharedPreferences(Const.SP_USER_DATA, 0);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && prefs.contains(Const.SP_REG_ID));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Top.class.getName(), next.getComponent().getClassName());
		assertEquals("AABBCCDDEE01", prefs.getString(Const.SP_MACADDRESS, null));
	}

	@Test
	public void runningDownloadSendsTheUserToIt() {
		DownloadActivity.setDownloading(true);
		Splush splush = Robolectric.buildActivity(Splush.class).create().get();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, next.getFlags());
		assertTrue(splush.isFinishing());
	}
}
