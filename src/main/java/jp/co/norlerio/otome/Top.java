/*
 * Registers the device with the server and then fetches the list of files to download, before
 * letting the user go on to MainActivity. onCreate reads the stored registration id and MAC
 * address and starts the "users" POST. Its callback stores the returned id, then either calls
 * exec_downloadlist_api at once or leaves it to onResume through isInitialDownload. The
 * download-list callback hands any non-empty list to DownloadActivity and sets initEnd, which is
 * what unlocks the buttons. Both requests carry a device-info header and an MD5 signature built
 * from the URL, request fields, a timestamp and a string resource. Failures open dialogs whose OK
 * button retries the request or restarts this activity.
 */
package jp.co.norlerio.otome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import jp.co.eeline.eeafsdk.EeafSdkMain;
import jp.co.norlerio.otome.util.HttpPostHandler;
import jp.co.norlerio.otome.util.HttpPostTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Top extends Activity implements View.OnClickListener {

	final String TAG = Top.class.getSimpleName(); // ログ表示用TAG
	
	/**
	 * Set to true only in the download-list success path, so every tap before then is ignored by
	 * onClick.
	 */
	boolean initEnd; // 初期化終了
	Context context;
	
	/**
	 * Request code that onActivityResult matches in order to release the download lock once
	 * DownloadActivity returns.
	 */
	static final int RC_REQUEST_DOWNLOAD = 100; // REQUEST_DOWNLOADマクロ

	String regId; // Cloud to Device Messagingから発行された端末のregistration_id

	/**
	 * Set by the users callback on a first launch or an unparsable response. onResume then runs
	 * the download-list request once and clears the flag. The request finishes asynchronously, so
	 * the flag is normally set after the first onResume has already run, and the deferred call
	 * happens on a later resume.
	 */
	boolean isInitialDownload = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Top::onCreate################################################################");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top);

		context = this; // コンテキスト作成
		initEnd = false; // 初期化終了false
		
		// アプリ用SharedPreferences読み出し
		SharedPreferences app_data = getSharedPreferences(
				"sp_user_data", Context.MODE_PRIVATE);
		// Empty defaults are not rejected: they go into the signature and the POST parameters as
		// empty strings.
		regId = app_data.getString("sp_reg_id", ""); // Google C2DMセット
		macAddress = app_data.getString("sp_mac_address", ""); // MACアドレスセット


		// regId and macAddress must already be loaded here because exec_user_api reads both for
		// its signature and parameters.
		exec_user_api();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "Top::onResume################################################################");
		super.onResume();
		// Clearing the flag after the call makes the deferred request run on only one resume.
		if(isInitialDownload) {
			exec_downloadlist_api();
			isInitialDownload = false;
		}
	}
	
	// ボタンリスナー
	@Override
	public void onClick(View v) {
		if(initEnd) {
			// A view id that matches neither case still starts MainActivity, just without the
			// HOME_TYPE extra.
			Intent i = new Intent(this,MainActivity.class);
			switch(v.getId()){
			case R.id.button01:
				i.putExtra("HOME_TYPE", "HOME");
				break;
			case R.id.button02:
				i.putExtra("HOME_TYPE", "ACTION");
				break;
			}
			startActivity(i);
			// Finishing means the back button from MainActivity does not return to this screen.
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// DownloadActivityからコールバックされる
		switch (requestCode) {
		case RC_REQUEST_DOWNLOAD: // ダウンロード完了
			// The lock is released whatever resultCode DownloadActivity returns, so a cancelled
			// download can be requested again.
			DownloadActivity.setDownloading(false);
			break;
		default:
			break;
		}
	}

	String macAddress = "";
	/**
	 * Filled from the download-list response and passed to DownloadActivity as the DL_LIST extra.
	 */
	String[] downloadLists;
	
	/**
	 * Sends the user-registration POST. On success the response's "first" flag and "id" decide
	 * whether the download list is fetched now or deferred to onResume, and the id is stored as
	 * sp_udid for the download-list request. The HttpPostTask is configured with headers and
	 * parameters first; execute is the last call.
	 */
	private void exec_user_api(){
		
		// ユーザ登録API
		HttpPostTask task =
			new HttpPostTask(this,
					getString(R.string.API_URL) + "users",
					new HttpPostHandler(){
				// HttpPost←の実行結果を受け取るためのHandler
				// HttpPostTask←のコールバック関数を定義する
				@Override
				public void onPostCompleted(String response, Map<String, String> headers) {
					Log.v("exec_post", response + "");

					// APIコール、以後の分岐：「あそびかた～」、「メニュー」
					SharedPreferences app_data = getSharedPreferences(
							"sp_user_data", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = app_data.edit();
					

					
					// その後サーバー上にファイルの存在チェック
					try {
						JSONObject json = new JSONObject(response);
						// A missing "first" or "id" key throws JSONException and is handled by the
						// catch branch below, the same way as a body that is not JSON.
						boolean isFirst = json.getBoolean("first");
						// EE追加処理、EE協力会アクティベーション
						if(isFirst) {
							// The ad SDK is initialised only when the server reports a first
							// launch; the conversion is sent in both branches.
							EeafSdkMain.adInit(context);
							EeafSdkMain.sendConversion(context, "0", "");
						}else{
							// EE追加処理、EE協力会アクティベーション
							EeafSdkMain.sendConversion(context, "0", "");
						}
						
						// アプリからデバイスIDモジュール情報取得
						String udid = json.getString("id");

						/** パーティトラック START **/
						it.partytrack.sdk.Track.setOptionalParam("client_id", udid);
				        /** パーティトラック END **/

				        if (app_data.getString("sp_udid",null) == null || isFirst) {
							// アプリ第一起動
							// 初回起動時に次の処理でダウンロードノード数の取得させる。
							editor.putString("sp_udid", udid);
							// commit writes synchronously, so sp_udid is stored before
							// exec_downloadlist_api reads it.
							editor.commit();
							isInitialDownload = true;
							// Returning skips the immediate download-list call; onResume makes it
							// later because of isInitialDownload.
							return;
						}else {
							// アプリ第２回以降起動
							editor.putString("sp_udid", udid);
							editor.commit();
						}
					} catch (JSONException e) {
						// EE追加処理、EE協力会アクティベーション
						EeafSdkMain.adInit(Top.this);
						EeafSdkMain.sendConversion(Top.this, "0", "");
						isInitialDownload = true;
						return;
					}
					
					// Returning users reach this point and request the download list straight
					// away.
					exec_downloadlist_api();
					
				}
				@Override
				public void onPostFailed(int http_status, String response) {
					// エラー時処理
					if(503 == http_status){
						// メンテナンスダイアログ
						showDialog(Const.DIALOG_MAINTENANCE_MODE);
					}else{
						// Every status other than 503 lands here. HttpPostTask keeps status 200
						// when no response arrived, so a network failure also shows the user-API
						// dialog.
						showDialog(Const.DIALOG_USER_API_FAILURA);
					}
					// EE追加処理、EE協力会アクティベーション
					EeafSdkMain.adInit(context);
					EeafSdkMain.sendConversion(context, "0", ""); 
				}
			});

		/*
		 *  パッケージ名からバージョン取得
		 */
		String versionName = "";
		PackageManager packageManager = getPackageManager();
		//現在のパッケージ名を渡します。flagはGET_ACTIVITIES
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			// The numeric versionCode, not the version name, goes into appver. It stays empty if
			// the package lookup fails.
			versionName = String.valueOf(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		/*
		 * 端末情報ヘッダーをセット
		 */
		String deviceInfo =
			"appver=" + versionName
			+ ";model=" + android.os.Build.DEVICE
			+ ";os=android" 
			+ ";osver=" + android.os.Build.VERSION.RELEASE;
		// HttpPostTask reads slot 0 as the device-info header and slot 1 as the signature, because
		// the count passed with them is 2.
		String[] headers = new String[2];
		headers[0] = deviceInfo;
		
		/*
		 * ダイジェスト値セット
		 */
		// シグネチャ MD5 Hash(URL + ";" + MACアドレス + ";"+ RegistrationID +";"+ timestamp+ ";" + 固定値 )
		long timestamp = System.currentTimeMillis();
		String temp = getString(R.string.API_URL) + "users";
		// With an empty MAC address, an empty regId and timestamp 123, temp becomes
		// "<API_URL>users;;;123". The API_ARGUMENT resource is then appended after another ";"
		// before hashing.
		temp = temp + ";" + macAddress + ";" + regId + ";" + timestamp;
		String signature = md5( temp + ";" + getString(R.string.API_ARGUMENT));
		headers[1] = signature;
		task.setPostHeader(headers, 2);
		
		/*
		 * POSTパラメーターをセット
		 */
		task.addPostParam("t", ""+ timestamp);
		task.addPostParam("mac_address", macAddress);
		task.addPostParam("registration_id", regId);
		task.execute();
	}
	
	/**
	 * Fetches the list of files to download, guarded by DownloadActivity's static lock. The lock
	 * is held from here until the list turns out empty, the request fails, or DownloadActivity
	 * returns through onActivityResult. The request is signed with the stored sp_udid and the
	 * stored file names.
	 */
	private void exec_downloadlist_api(){

		// 初回ダウンロード時以外のダウンロードのロック処理
		if( !DownloadActivity.lockDownloading()){
			// When the lock is already held nothing is sent, and initEnd is not set by this call.
			Log.d(TAG,"downloading locked.");
		}else{
			HttpPostTask task = new HttpPostTask(this,
					getString(R.string.API_URL) + "downloadlist",
					new HttpPostHandler() {

						// 処理が終了すると勝手に呼ばれる
						@Override
						public void onPostCompleted(String response, Map<String, String> headers) {
							Log.v("exec_post", response + "");

							try {
								JSONObject json = new JSONObject(response);
								String downloadList = json.getString("downloadlist");
								Log.v("exec_post", "downloadList=" + downloadList);
								
								// [] 空の場合はダウンロードさせずスルー
								if(downloadList.equals("[]")) {
									DownloadActivity.setDownloading(false);
								}else {
									// []と"を取り除きコンマ区切りに変換
									downloadList = downloadList.replaceAll("\\[", "");
									downloadList = downloadList.replaceAll("\\]", "");
									downloadList = downloadList.replaceAll("\"", "");
									downloadLists = downloadList.split(",");	// コンマで分ける

									Log.v("exec_post", "downloadLists=" + downloadLists);  //"file"=jp.co.norlerio.HADAKOI/files/X/Xxxxxx_yyy_ulll000000nnn.zip

									// *.zip ファイルダウンロードシーケンスを走らせる。
									Intent intent = new Intent(context, DownloadActivity.class);
									intent.putExtra("DL_LIST", downloadLists);
									
									// DownloadActivity終了後コードRC_REQUEST_DOWNLOADをセット
										startActivityForResult(intent, RC_REQUEST_DOWNLOAD);
								}
								
								// 次のアクティビティを開く準備をさせる
								initEnd = true;

							} catch (JSONException e) {
								// 初回ダウンロード時以外のダウンロードのロック解除処理
								DownloadActivity.setDownloading(false);
								showDialog(Const.DIALOG_DL_LIST_API_FAILURA);
							}
						}

						// onPostCompleted以外のレスポンスが返ってくるとこっち
						@Override
						public void onPostFailed(int http_status, String response) {
							// エラー時処理
							DownloadActivity.setDownloading(false);
							if(503 == http_status){
								// メンテナンスダイアログ
								showDialog(Const.DIALOG_MAINTENANCE_MODE);
							}else{
								showDialog(Const.DIALOG_DL_LIST_API_FAILURA);
							}
						}
					});

			// 既にダウンロードされているファイル名を取得
			SharedPreferences app_data = getSharedPreferences(
					"sp_user_data", Context.MODE_PRIVATE);
			// "error" is used as the device id when no id has been stored yet.
			String udid = app_data.getString("sp_udid", "error");
			// Stored names "a,b" become "{a,b}"; when none are stored the value is "{}". The same
			// string is hashed and sent as "files".
			String fileNames = "{" + app_data.getString("sp_filenames", "") + "}";

			/*
			 *  パッケージ名からバージョン取得
			 */
			String versionName = "";
			PackageManager packageManager = getPackageManager();
			//現在のパッケージ名を渡します。flagはGET_ACTIVITIES
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
				versionName = String.valueOf(packageInfo.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}		
			
			/*
			 * 端末情報ヘッダーをセット
			 */
			String deviceInfo =
				"appver=" + versionName
				+ ";model=" + android.os.Build.DEVICE
				+ ";os=android" 
				+ ";osver=" + android.os.Build.VERSION.RELEASE;
			// Three slots, because this request also sends the device id as the third header.
			String[] headers = new String[3];
			headers[0] = deviceInfo;

			/*
			 * ダイジェスト値セット
			 */
			// シグネチャ MD5 Hash(URL + ";" + "{"ファイル名リスト"}" + ";" + timestamp + ";" + UDID + ";" + 固定値)
			long timestamp = System.currentTimeMillis();
			String temp = getString(R.string.API_URL) + "downloadlist";
			// With no stored names and timestamp 123 this gives
			// "<API_URL>downloadlist;{};123;<udid>", before ";" and API_ARGUMENT are appended.
			temp = temp + ";" + fileNames + ";" + timestamp+ ";" + udid;
			String signature = md5(temp + ";" + getString(R.string.API_ARGUMENT));
			headers[1] = signature;
			
			/*
			 * デバイスIDをセット
			 */
			headers[2] = udid;
			task.setPostHeader(headers, 3);
			
			/*
			 * POSTパラメーターをセット
			 */
			task.addPostParam("t", "" + timestamp);
			// The parameter is named "uuid" but carries the stored sp_udid value.
			task.addPostParam("uuid", "" + udid);
			task.addPostParam("files", "" + fileNames);
			task.execute();
		}
	}

	/**
	 * MD5変換
	 * @param str
	 * @return
	 */
	public static String md5(String str) {
		String ret = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			byte[] hash = md.digest();

			StringBuffer stringBuffer = new StringBuffer();
			for(int i=0; i < hash.length ;i++){
				String hex = Integer.toHexString(0xff & hash[i]);

				while( hex.length() < 2){
					hex = "0" + hex;
				}
				stringBuffer.append(hex);

			}
			ret = stringBuffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Used through showDialog, which builds a dialog once per id and reuses it afterwards. Every
	 * dialog is non-cancelable, so only its OK button closes it. An unknown id returns null.
	 */
	protected Dialog onCreateDialog(int id){
		AlertDialog dialog = null;
		switch(id){
		case Const.DIALOG_USER_API_FAILURA:
			// Retryボタンダイアログ
			// Usersエラー
			dialog = new AlertDialog.Builder(this).setTitle("通信エラー")
					.setMessage("通信環境の良いところで再度接続してください")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// 再度ユーザ登録APIを実行させる
							exec_user_api();
						}
					})
					.setCancelable(false)
					.create();
			break;
		case Const.DIALOG_DL_LIST_API_FAILURA:
			// Downloadエラー
			dialog = new AlertDialog.Builder(this).setTitle("通信エラー")
					.setMessage("通信環境の良いところで再度接続してください")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// 再度ダウンロードリストAPIを実行させる
							exec_downloadlist_api();
						}
					})
					.setCancelable(false)
					.create();
			break;
		case Const.DIALOG_MAINTENANCE_MODE:
			// メンテナンスダイアログ
			dialog = new AlertDialog.Builder(this).setTitle("通信エラー")
			.setMessage("現在メンテナンス中です\nしばらくお待ち下さい。")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// アプリ再起動
					Intent t = new Intent(Top.this,Top.class);
					startActivity(t);
					finish();
				}
			})
			.setCancelable(false)
			.create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 検索キーイベント無効、他のキーもデフォルト処理しない
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Only the search key is consumed; returning false for every other key leaves it to
			// the framework's default handling.
			return true;
		} else {
			return false;
		}
	}

}
