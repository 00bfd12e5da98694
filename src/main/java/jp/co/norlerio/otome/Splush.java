package jp.co.norlerio.otome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.partytrack.sdk.Track;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Entry screen. A running download sends the user straight back to DownloadActivity. Otherwise it
 * starts tracking and stores the MAC address, which opens Top, while GCM registration runs
 * alongside.
 */
public class Splush extends Activity {

	Context context;
	private GoogleCloudMessaging gcm;
	String regId;
	String macAddress = "";
	// Set while Wi-Fi is on only because getMacAddress switched it on.
	private boolean wifiSwitchedOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (DownloadActivity.isDownloading()) {
			showDownloadActivity();
		} else {
			Track.start(this, Const.PT_APP_ID, Const.PT_APP_KEY);
			setContentView(R.layout.splush);
			context = this;
			//mac address register
			macAddressRegister();
			//GCM registration register
			registerInBackground();	
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (DownloadActivity.isDownloading()) {
			showDownloadActivity();
		}
	}
	
	private void showDownloadActivity() {
		Intent intent = new Intent(getApplicationContext(), DownloadActivity.class);
		// Brings an existing DownloadActivity forward instead of creating another, so its download
		// keeps running.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

		// 今のアクティビティを終了させる
		finish();
	}
	
	private void macAddressRegister(){
		final String macAddress =  getMacAddress();
		// Retries every 400 ms on a new thread while Wi-Fi gives no address, so Top opens only once
		// an address is found.
		if(macAddress == null || macAddress.isEmpty()){
			Log.d("Splush","mac address retry");
			new Thread(new Runnable() {	
				@Override
				public void run() {
					// 400msec wait
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					macAddressRegister();
				}
			}).start();
		}else{
			SharedPreferences pref = getSharedPreferences(Const.SP_USER_DATA, MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(Const.SP_MACADDRESS,macAddress);
			editor.commit();
		
			//start top activity
			startTopActivity();
		}
		
	}
	
	private void startTopActivity(){
		final Intent intent = new Intent(this,Top.class);
		new Thread(new Runnable() {	
			@Override
			public void run() {
				// 3sec wait
				try {
					// Holds the splash for 3 seconds on a worker thread, then starts Top and
					// closes.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				startActivity(intent);
				finish();
			}
		}).start();
	}

	private String getMacAddress(){
		String macAddress = null;
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// If Wi-Fi is off, it is switched on just long enough to read the address, then off again.
		// It comes on asynchronously: until then the address is missing and the retry reads again.
		if(wifiManager.isWifiEnabled()){
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
		}else{
			wifiSwitchedOn |= wifiManager.setWifiEnabled(true);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
		}
		if(wifiSwitchedOn && macAddress != null){
			wifiManager.setWifiEnabled(false);
			wifiSwitchedOn = false;
		}
		
		if(macAddress != null){
			// Android reports this fixed address when apps may not read the real one, so the
			// interface is queried instead. Where it has none either, the fixed address stays, as no
			// retry would change that.
			if(macAddress.equalsIgnoreCase("02:00:00:00:00:00")){
				String interfaceAddress = getWifiMacAddressFromInteface();
				macAddress = interfaceAddress == null ? macAddress : interfaceAddress;
			}
		}
		
		// Colons are dropped, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
		return macAddress == null? null:macAddress.replace(":","");
	}
	
	private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // The registration ID is stored under SP_REG_ID. On IOException nothing is
                    // stored and msg is discarded.
                    regId = gcm.register("YOUR_GCM_SENDER_ID");
                    msg = "Device registered, registration ID=" + regId;
                    // 今登録された registration ID をアプリに持たせておく
    				SharedPreferences pref = getSharedPreferences(Const.SP_USER_DATA, MODE_PRIVATE);
    				SharedPreferences.Editor editor = pref.edit();
    				editor.putString(Const.SP_REG_ID, regId);
    				editor.commit();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }
	
	
	private static final String BUILD_PROPERTY_WIFI_INTERFACE = "wifi.interface";
	private static final String BUILD_PROPERTY_WIFI_INTERFACE_DEFAULT_VALUE = "wlan0";

	/**
	 * 获取WIFI名
	 *
	 * @return WIFI设备名
	 */
	private   static  String getWifiInterfaceName() {


		// Reads the wifi.interface system property by reflection. Any failure keeps "wlan0".
		String wifiInterfaceName = BUILD_PROPERTY_WIFI_INTERFACE_DEFAULT_VALUE;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			if (get == null) return wifiInterfaceName;
			wifiInterfaceName = (String) get.invoke(c, BUILD_PROPERTY_WIFI_INTERFACE,
					BUILD_PROPERTY_WIFI_INTERFACE_DEFAULT_VALUE);
		} catch (Exception e) {

		}
		return wifiInterfaceName;
	}

	/**
	 * 通过NetworkInterface获取WIFI mac地址
	 *
	 * @return WIFI mac地址，取得できない場合は null
	 */
	public  static String getWifiMacAddressFromInteface() {

		try {
			String wifiInterface = getWifiInterfaceName();
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				   // Only the interface with the Wi-Fi name counts. Its first match returns, and a
				   // null hardware address gives null.
				   if (!nif.getName().equalsIgnoreCase(wifiInterface)) continue;
				   byte[] macBytes = nif.getHardwareAddress();
				   if (macBytes == null) {
					   return null;
				   }
 				   StringBuilder buf = new StringBuilder();
				   for (byte b : macBytes) {
				      // Each byte prints as two unsigned hex digits plus a colon, e.g. 0xAB
				      // becomes "AB:". The trailing colon is removed below.
				      buf.append(String.format("%02X:", b));        
				   }
				   if (buf.length() > 0) {
				      buf.deleteCharAt(buf.length() - 1);
				   }
				   return  buf.toString();
			}
		} catch (Exception e) {
		}
		return  null;
	}
	
}
