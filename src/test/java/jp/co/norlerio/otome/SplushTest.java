/*
 * These tests check Splush's start-up. It saves the expected MAC address and the registration id,
 * then starts Top. If Wi-Fi is off, it turns Wi-Fi on to read the address and off again. With no
 * address to read it still saves a non-empty value. If a download is running, it sends the user to
 * DownloadActivity instead. SlowWifi delays Wi-Fi coming on, so the on-and-off case is tested with
 * a real wait.
 */
package jp.co.norlerio.otome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

public class SplushTest extends AppTest {

	@Test
	public void storesMacAddressAndRegistrationThenOpensTop() throws Exception {
		Robolectric.buildActivity(Splush.class).setup();
		// peek leaves the intent in place, so getNextStartedActivity below can still take it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && prefs().contains(Const.SP_REG_ID));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Top.class.getName(), next.getComponent().getClassName());
		assertEquals("AABBCCDDEE01", prefs().getString(Const.SP_MACADDRESS, null));
	}

	/** Wi-Fi that comes on only after a while, and gives no address while it is off. */
	@Implements(WifiManager.class)
	public static class SlowWifi extends ShadowWifiManager {
		@Implementation
		protected boolean setWifiEnabled(final boolean enabled) {
			// The change is posted to the main looper, so Wi-Fi turns on only when that looper
			// runs, while the call reports success at once.
			new Handler(Looper.getMainLooper()).post(() -> super.setWifiEnabled(enabled));
			return true;
		}

		@Implementation
		protected WifiInfo getConnectionInfo() {
			// While Wi-Fi is off the connection info has a null MAC address, so an address can be
			// read only after Wi-Fi is on.
			WifiInfo off = ShadowWifiInfo.newInstance();
			shadowOf(off).setMacAddress(null);
			return isWifiEnabled() ? super.getConnectionInfo() : off;
		}
	}

	@Test
	@Config(shadows = SlowWifi.class)
	public void wifiThatIsOffIsReadOnceOnAndSwitchedOffAgain() throws Exception {
		final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched off, and idle applies the posted change, before Splush starts.
		wifi.setWifiEnabled(false);
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildActivity(Splush.class).setup();
		// This passes only once Top is started and Wi-Fi is off again. So Splush must have read
		// the address while Wi-Fi was on, then switched it back off.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && !wifi.isWifiEnabled());
		assertEquals("AABBCCDDEE01", prefs().getString(Const.SP_MACADDRESS, null));
	}

	@Test
	public void withNoHardwareAddressAnywhereTopStillOpens() throws Exception {
		// A fresh WifiInfo replaces the connection info, so the expected address is gone. The
		// saved value is only checked to be non-empty.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
		Robolectric.buildActivity(Splush.class).setup();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertFalse(prefs().getString(Const.SP_MACADDRESS, "").isEmpty());
	}

	@Test
	public void runningDownloadSendsTheUserToIt() {
		// setDownloading is static, so the flag is set before Splush exists. Since only create()
		// runs, the redirect has to happen in onCreate.
		DownloadActivity.setDownloading(true);
		Splush splush = Robolectric.buildActivity(Splush.class).create().get();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
		// Exactly REORDER_TO_FRONT is expected: it brings an existing download screen forward
		// instead of stacking a new one.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, next.getFlags());
		assertTrue(splush.isFinishing());
	}
}
