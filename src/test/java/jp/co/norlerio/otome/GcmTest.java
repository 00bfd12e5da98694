/*
 * Tests the push path from broadcast to notification. A RECEIVE broadcast must make
 * GcmBroadcastReceiver start GcmIntentService while holding a wake lock, and running the service
 * must release the lock. A notification that opens Splush is posted only for a plain message with
 * non-empty text.
 */
package jp.co.norlerio.otome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

public class GcmTest extends AppTest {

	/** Broadcasts a push message to the app, as the push service does, and runs the service it starts. */
	private List<Notification> receive(Intent message) {
		// setPackage limits delivery to this app's receivers, as a push message addressed to the
		// app would be.
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent work = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// handleIntent runs the service's work synchronously on the test thread.
		Robolectric.buildIntentService(GcmIntentService.class, work).create().handleIntent();
		// The lock is released once the service has finished with the wakeful intent.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void messagePostsANotificationThatOpensTheSplash() {
		List<Notification> posted = receive(new Intent().putExtra("message", "新しいお話が届きました"));
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("Otome", shadowOf(notification).getContentTitle());
		assertEquals("新しいお話が届きました", shadowOf(notification).getContentText());
		assertEquals("新しいお話が届きました", notification.tickerText);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Splush.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void noMessageOrOtherMessageTypesPostNothing() {
		receive(new Intent().putExtra("from", "sender"));
		receive(new Intent().putExtra("message", ""));
		receive(new Intent().putExtra("message_type", "send_error").putExtra("message", "x"));
		// Notifications build up across all four broadcasts, so the empty list after the last one
		// covers every case.
		assertTrue(receive(new Intent().putExtra("message_type", "deleted_messages").putExtra("message", "x")).isEmpty());
	}
}
