package jp.co.norlerio.otome;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

/**
 * Handles intents passed on by GcmBroadcastReceiver. Only a plain message with a non-empty
 * "message" extra raises a notification, and every intent releases its wake lock at the end.
 */
public class GcmIntentService extends IntentService {
	private static final String TAG = "GcmIntentService";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Log.d(TAG, "messageType: " + messageType + ",body:"
						+ extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.d(TAG, "messageType: " + messageType + ",body:"
						+ extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				String message = extras.getString("message");
				// An absent or empty message posts nothing but is still logged.
				if(message != null && !message.isEmpty())
				{
					sendNotification(extras.getString("message"));
				
				}
				Log.d(TAG, "messageType: " + messageType + ",body:"
						+ extras.toString());
			}
		}
		// Release the power lock
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String tickerText) {

		Notification n = new Notification();
		// Notificationで表示される画像
		n.icon = R.drawable.ic_launcher;
		// Notificationが届いたときに一度だけ表示する文章
		n.tickerText = tickerText;

		// Notificationを押したときに起動するActivity
		Intent appIntent = new Intent(getApplicationContext(), Splush.class);
		// If Splush is already in the task, activities above it are closed rather than a new copy
		// stacked.
		appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// PendingIntentでIntentをラップする。 こうすることで他のアプリでもIntentが実行可能になる。
		PendingIntent appPendingIntent = PendingIntent.getActivity(this, 0, appIntent, 0);

        n.vibrate = new long[]{0, 100, 300, 1000};
        n.defaults |= Notification.DEFAULT_LIGHTS;

	    // This is the notification actually posted. Auto-cancel removes it once tapped.
	    Notification notification = new NotificationCompat.Builder(this)
        .setWhen(System.currentTimeMillis())
        .setContentIntent(appPendingIntent)
        .setSmallIcon(R.drawable.ic_launcher)
        .setTicker(tickerText)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(tickerText)
        .setDefaults(Notification.DEFAULT_SOUND
                   | Notification.DEFAULT_VIBRATE
                   | Notification.DEFAULT_LIGHTS)
        .setAutoCancel(true)
        .build();
 
		// 現在時刻(秒)を通知IDにする
		Date date = new Date();
		// The ID is seconds since the epoch, so two messages within the same second share an ID
		// and the later replaces the earlier.
		int id = (int) (date.getTime() / 1000);
		
		// NotificationManager経由で表示させる
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    nm.notify(id, notification);
	}
}
