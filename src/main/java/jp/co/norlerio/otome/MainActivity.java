/*
 * Hosts the game as a web page in one WebView and turns the custom action: URLs the page navigates
 * to into native work: background music, sound effects and voices, a volume and sound-effect
 * settings panel, in-app purchases, resource download checks, tracking events and opening outside
 * apps. Ordinary http and https navigations are reloaded through customHeaderLoadUrl, so the app's
 * own hosts receive device headers. A purchase flows from the billing helper's callbacks into
 * exec_purchase_api, which posts the receipt to the server before the item is consumed; the
 * pending receipt is kept in preferences across restarts. A download check asks the server for
 * changed files, hands the list to DownloadActivity and resumes at the saved next URL when it
 * returns. State is shared through fields: the media players, the volume and sound flags, the
 * pending purchase and the next URL.
 */
package jp.co.norlerio.otome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.android.vending.billing.IInAppBillingService;

import it.partytrack.sdk.Track;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.eeline.eeafsdk.EeafSdkMain;
import jp.co.norlerio.otome.util.HttpPostHandler;
import jp.co.norlerio.otome.util.HttpPostTask;
import jp.co.norlerio.otome.util.IabHelper;
import jp.co.norlerio.otome.util.IabResult;
import jp.co.norlerio.otome.util.Inventory;
import jp.co.norlerio.otome.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the navigation and settings buttons; onClick dispatches on the
 * view id.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements View.OnClickListener {
	static final String TAG = "OTOME";
	/**
	 * Request code handed to launchPurchaseFlow; any result other than RC_REQUEST_DOWNLOAD falls
	 * to the default branch of onActivityResult and is offered to the billing helper.
	 */
	static final int RC_REQUEST_PURCHASE = 10001;
	/**
	 * Request code for DownloadActivity; its result clears the download lock and loads nextUrl.
	 */
	static final int RC_REQUEST_DOWNLOAD = 100;
	/**
	 * Set in onCreate and used by the WebViewClient and dialog callbacks to build MediaPlayers and
	 * intents and to cast to Activity; being static, it refers to the most recently created
	 * instance.
	 */
	static Context context;
	WebView webView;
	SeekBar bgmVolumeSeekBar;
	LinearLayout volumeContorol;
	/**
	 * Whether sound effects, looping effects and voices may start; read from and saved to the
	 * bgm_volume preferences under se_play, default true.
	 */
	boolean sePlayFlag;
	/**
	 * Background music volume from 0.0 to 1.0, mirrored on the seek bar as 0 to 100; 0.5 when
	 * nothing is saved.
	 */
	float bgmVolume;
	RadioGroup sePlayCheckGroup;
	RadioButton seOnRadio;
	RadioButton seOffRadio;

	// for billing API
	IabHelper mHelper;
	/**
	 * Bound billing service, used directly only by sendPurchaseInfo to look up prices; null until
	 * onServiceConnected runs and again after a disconnect.
	 */
	IInAppBillingService mService;
	boolean mIsPremium = false;
	boolean mSubscribedToInfiniteGas = false;
	/**
	 * SKU of the purchase flow launched last; a finished purchase is saved and posted only when
	 * its SKU matches this.
	 */
	String SKU_ID = "";
	/**
	 * Purchase whose receipt exec_purchase_api sends and later consumes; set either from the
	 * startup inventory or from a finished purchase.
	 */
	Purchase resultPurchase;

	// WebViewにいれるヘッダ情報
	Map<String, String> extraHeaders = new HashMap<String, String>();

	// DownloadActivity
	int downloadCount;
	/**
	 * File names from the last downloadlist response, passed to DownloadActivity as DL_LIST.
	 */
	String[] downloadLists;

	/**
	 * Keeps mService in step with the binding made in onCreate and undone in onDestroy.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	/**
	 * Looping background music; replaced only when a different track name is requested.
	 */
	MediaPlayer mp;
	/**
	 * One-shot sound effect player, recreated by each playSe call.
	 */
	MediaPlayer mp_se;
	/**
	 * Looping sound effect, started and stopped by action:seloop// and action:sestop//.
	 */
	MediaPlayer mp_se_loop;
	/**
	 * Voice clip player whose completion is reported back to the page.
	 */
	MediaPlayer mp_voice;
	/**
	 * HOME_TYPE extra from the launching intent; HOME loads HOME_URL, any other value ACTION_URL.
	 */
	String homeType = "";
	/**
	 * True while the volume panel is shown; it makes the back key close the panel instead of
	 * asking to exit.
	 */
	boolean vcFrame = false;
	/**
	 * Set in onPause and cleared in onRestart; while set, newly requested background music starts
	 * at volume 0.
	 */
	private boolean moviePlaying;
	/**
	 * Raw resource name of the current background track, compared so the same track is not
	 * reloaded.
	 */
	String bgmName = "";

	// リソースファイル
	InputStream dlInputStream;
	/**
	 * External directory for resources; voice files are read from the same path.
	 */
	File dataDir;
	File pubFileDataDir;
	boolean fileDownload = false;

	/**
	 * Text form of the pending purchase; exec_purchase_api sends the part from the first '{' on.
	 * The copy stored under sp_result stays non-empty while a receipt awaits server confirmation.
	 */
	String resultStr;

	/**
	 * Page to load once a download check finishes, built from the action:downloadcheck// argument.
	 */
	private String nextUrl = "";

	/**
	 * Restores the settings UI from preferences, configures the WebView and loads the first page,
	 * binds the billing service, starts billing setup and prepares the external data directory.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,
				"MainActivity::onCreate################################################################");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;
		// Turns on StrictMode's default thread and VM checks for the process.
		StrictMode.enableDefaults();

		// BGM音量とSE再生設定を読み込む
		SharedPreferences prefs = getSharedPreferences("bgm_volume",
				Context.MODE_PRIVATE);
		moviePlaying = false;
		bgmVolume = prefs.getFloat("bgm_volume", 0.5f);
		bgmVolumeSeekBar = (SeekBar) findViewById(R.id.seekBar1);
		// The stored 0.0 to 1.0 volume becomes progress 0 to 100, e.g. 0.5 shows as 50.
		bgmVolumeSeekBar.setProgress((int) (bgmVolume * 100.0f));
		volumeContorol = (LinearLayout) findViewById(R.id.volume_control_background);
		bgmVolumeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Inverse of the mapping in onCreate: progress 30 gives 0.3. It applies at
						// once to the playing track but is saved only when the panel's OK button
						// is pressed.
						bgmVolume = progress / 100.0f;
						if (mp != null) {
							mp.setVolume(bgmVolume, bgmVolume);
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		sePlayFlag = prefs.getBoolean("se_play", true);
		sePlayCheckGroup = (RadioGroup) findViewById(R.id.se_on_off_radio_group);
		seOnRadio = (RadioButton) findViewById(R.id.se_on_radio);
		seOffRadio = (RadioButton) findViewById(R.id.se_off_radio);

		// init web view
		initWebView();

		// ホーム画面表示
		homeType = getIntent().getStringExtra("HOME_TYPE");
		// The HOME_TYPE extra must be present, since its value is compared directly to pick the
		// start page.
		if (homeType.equals("HOME")) {
			customHeaderLoadUrl(getString(R.string.HOME_URL));
		} else {
			customHeaderLoadUrl(getString(R.string.ACTION_URL));
		}

		// Binding used only for price lookups in sendPurchaseInfo.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		// Public key the helper is given for checking purchase signatures.
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuaV+B+dINZfISVun2JrHJ02N9eBeYRRlFcBJr+rFbCTA5sfAKvoOhIkFCtTIOA7s8E+LECVNHq56etnIDcXNNqAQCdqhZGGD0XdzoQX0npw2FVzt8QNjz4Y/5QroNO6InUOwCTziRLbQkJiH/VPeo383GdoIITa8ANqVZTKCuYYoUkUALFHKzPuhWrtzB9vHVcpSS5bOMbdomjj28Fyp8/EhR9+mn3W6MQKTMd29IMvyX58xyrCGO9aBDexXPdONsfPycaGVxAyjrfhpU4lXI5dPtuuPK9VFSxGtFzJ6xELfgVEpdslqlQluuW46bwNH/GspkEEbopI/WxfJeBR44wIDAQAB";

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		// On success, the inventory query re-posts every owned purchase, so a receipt the server
		// never confirmed before the app closed is retried at the next start.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

		// Without mounted external storage, dataDir stays null and only a notice is shown.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// SDカードへアクセス可能な場合
			dataDir = new File(Environment.getExternalStorageDirectory()
					+ "/Android/data", getPackageName());
			dataDir.mkdirs();
		} else {
			// SDカードへアクセス不可能な場合
			new AlertDialog.Builder(this).setMessage("SDカードが必要です")
					.setPositiveButton("OK", null).show();
		}
	}

	/**
	 * Download results clear the lock and continue navigation; every other result goes to the
	 * billing helper and, if it declines, to the default handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RC_REQUEST_DOWNLOAD:
			DownloadActivity.setDownloading(false);
			// Falls back to HOME_URL when no downloadcheck target was saved.
			customHeaderLoadUrl( nextUrl != null && !nextUrl.isEmpty() ? nextUrl : getString(R.string.HOME_URL));
			break;

		default:

			Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
					+ data);
			// After onDestroy the helper is null, so late results are dropped.
			if (mHelper == null)
				return;

			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
	}

	/**
	 * Logs the payload and always returns true, so both the inventory loop and the purchase
	 * callback accept every purchase.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		/*
		 * TODO: verify that the developer payload of the purchase is correct.
		 * It will be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different
		 * between them, so that one user's purchase can't be replayed to
		 * another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by
		 * the user).
		 * 
		 * Using your own server to store and verify developer payloads across
		 * app installations is recommended.
		 */
		Log.d(TAG, "payload=" + payload);
		return true;
	}

	/**
	 * Looks up the purchased SKU's price through the bound billing service and reports a payment
	 * of quantity 1 to the tracking SDK, with the stored UDID as client_id. A null purchase does
	 * nothing; JSON or remote errors are logged and the report is skipped.
	 */
	void sendPurchaseInfo(Purchase purchase) {
		if (purchase != null) {

			SharedPreferences prefs = getSharedPreferences("sp_user_data",
					Context.MODE_PRIVATE);

			// 価格を取得するためにInAppBillingServiceに問い合わせ
			Bundle querySkus = new Bundle();
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add(purchase.getSku());
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			try {
				// Billing API version 3 query for in-app items; only one SKU is requested, so the
				// first DETAILS_LIST entry is used.
				Bundle skuDetails = mService.getSkuDetails(3, getPackageName(),
						"inapp", querySkus);
				ArrayList<String> responseList = skuDetails
						.getStringArrayList("DETAILS_LIST");

				JSONObject object = new JSONObject(responseList.get(0));
				String priceStr = object.getString("price");
				String price_currency_code = object
						.getString("price_currency_code");
				// Keeps only the digits and dots of the display price: ¥1,200 becomes 1200 and
				// $0.99 becomes 0.99.
				float price = Float.valueOf(priceStr.replaceAll("[^0-9.]", ""));

				Track.setOptionalParam("client_id", prefs.getString("sp_udid", ""));
				Log.d(TAG, skuDetails.toString() );
				Log.d(TAG, "Partytrack "
						+ " Track.payment "+ purchase.getSku()
						+ " price " + price + " "
						+ price_currency_code );
				Track.payment(purchase.getSku(), price, price_currency_code,1);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Enables JavaScript, builds the headers sent to the app's own hosts and installs the client
	 * that intercepts every navigation.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	void initWebView() {
		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollbarOverlay(true);
		webView.getSettings().setUseWideViewPort(true);

		// UDIDを取得
		SharedPreferences prefs = getSharedPreferences("sp_user_data",
				Context.MODE_PRIVATE);
		// "error" is sent as the device id when sp_udid is absent.
		String udid = prefs.getString("sp_udid", "error");

		String versionName = "";
		PackageManager packageManager = getPackageManager();
		String packageName = getPackageName();
		int flags = PackageManager.GET_ACTIVITIES;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
					flags);
			// The appver field carries the numeric versionCode.
			versionName = String.valueOf(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// WebViewにいれるヘッダ情報を生成
		String header = "appver=" + versionName + ";model=" + Build.DEVICE
				+ ";os=android;" + "osver=" + Build.VERSION.RELEASE;
		// Added only on loads of the app's own hosts (see isAppHost): device info such as
		// appver=<code>;model=<device>;os=android;osver=<release>, the UDID, and a fixed cookie
		// string.
		extraHeaders.put("X-DEC-DEVICE-INFO", header);
		extraHeaders.put("X-DEC-DEVICE-ID", udid);
		extraHeaders.put("Cookie", getString(R.string.COOKIE_HEADER));

		webView.setWebViewClient(new WebViewClient() {

			// Every non-null URL reaches a branch that sets handled to true, so the WebView never
			// follows a link by itself: action: URLs are commands from the page and the other
			// schemes are rerouted. Each action takes its argument from the text after its prefix,
			// e.g. action:se//ok plays the raw resource ok. Because the prefixes end in //, none
			// of them is a prefix of another.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				String tmp = "";
				if (url.startsWith("action:bgm//")) {
					tmp = url.substring("action:bgm//".length());
					// 既にBGMロード済みの場合は無視する
					if (mp != null && bgmName.equals(tmp)) {
						handled = true;
					} else {
						// The old player is stopped, reset and released before it is replaced;
						// create returns null when the resource cannot be opened, which leaves no
						// music playing.
						if (mp != null) {
							mp.stop();
							mp.reset();
							mp.release();
							mp = null;
						}
						mp = MediaPlayer.create(context, Uri.parse("android.resource://"
								+ context.getPackageName() + "/raw/" + tmp));
						// bgmName changes only when a player was created, so a track that failed
						// to load can be requested again.
						if (mp != null) {
							if (moviePlaying){
								// バックグランド再生中の場合
								mp.setVolume(0.0f, 0.0f);
							} else {
								mp.setVolume(bgmVolume, bgmVolume);
							}
							mp.setLooping(true);
							mp.start();
							bgmName = tmp;
						}
						handled = true;
					}
				} else if (url.startsWith("action:bgmstop//")) {
					if (mp != null) {
						mp.stop();
						mp.reset();
						mp.release();
						mp = null;
						// tmp is still empty here, so bgmName is cleared and the next action:bgm//
						// loads any track, even the one just stopped.
						bgmName = tmp;
					}
					handled = true;
				} else if (url.startsWith("action:bgmvolume//")) {
					// Opens the settings panel with the current volume and sound choice; changes
					// are kept by vc_ok_button or reverted by the back key.
					bgmVolumeSeekBar.setProgress((int) (bgmVolume * 100.0f));
					volumeContorol.setVisibility(View.VISIBLE);
					if (sePlayFlag){
						seOnRadio.setChecked(true);
					} else {
						seOffRadio.setChecked(true);
					}
					vcFrame = true;
					handled = true;
				} else if (url.startsWith("action:seloop//")) {
					tmp = url.substring("action:seloop//".length());
					// The looping effect is created even with effects off but started only when
					// sePlayFlag is set; onResume also restarts it only while the flag is on.
					if (mp_se_loop != null) {
						mp_se_loop.release();
					}
					mp_se_loop = MediaPlayer.create(context, Uri
							.parse("android.resource://"
									+ context.getPackageName() + "/raw/" + tmp));
					if (mp_se_loop != null && sePlayFlag) {
						mp_se_loop.setLooping(true);
						mp_se_loop.start();
					}
					handled = true;
				} else if (url.startsWith("action:sestop//")) {
					// Stops both the looping and the one-shot effect.
					if (mp_se_loop != null) {
						mp_se_loop.stop();
						mp_se_loop.reset();
						mp_se_loop.release();
						mp_se_loop = null;
					}
					if (mp_se != null) {
						mp_se.stop();
						mp_se.reset();
						mp_se.release();
						mp_se = null;
					}
					handled = true;
				} else if (url.startsWith("action:se//")) {
					tmp = url.substring("action:se//".length());
					playSe(tmp);
					handled = true;
				} else if (url.startsWith("action:voice//")) {
					tmp = url.substring("action:voice//".length());
					// Voices are .ogg files in the package's external data directory, e.g.
					// action:voice//v001 opens <external>/Android/data/<package>/v001.ogg; when
					// create returns null, nothing plays.
					try {
						if (mp_voice != null) {
							if (mp_voice.isPlaying()) {
								mp_voice.stop();
							}
							mp_voice.release();
						}
						mp_voice = MediaPlayer.create(
								context,
								Uri.parse(Environment
										.getExternalStorageDirectory()
										.getPath()
										+ "/Android/data/"
										+ context.getPackageName()
										+ "/"
										+ tmp + ".ogg"));
					} catch (IllegalArgumentException e) {
					} catch (SecurityException e) {
					} catch (IllegalStateException e) {
					}

					if (mp_voice != null && sePlayFlag) {
						mp_voice.start();
						// When the clip ends, the page is told through window.Game.voice_end(), so
						// its script can go on.
						mp_voice
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										playJavaScript("window.Game.voice_end();");
									}
								});
					}
					handled = true;
				} else if (url.startsWith("action:voicestop//")) {
					if (mp_voice != null) {
						mp_voice.stop();
						mp_voice.reset();
						mp_voice.release();
						mp_voice = null;
					}
					handled = true;
				} else if (url.startsWith("action:purchase//")) {

					// A non-empty sp_result means an earlier receipt still awaits the server, so a
					// new purchase is refused with an error dialog until exec_purchase_api
					// succeeds and clears it.
					SharedPreferences prefs = getSharedPreferences(
							"sp_user_data", Context.MODE_PRIVATE);
					resultStr = prefs.getString("sp_result", "");

					if (!resultStr.equals("")) {
						// resultStrがセットされているので同じトランザクションで再度購入させない。
						// エラーダイアログ表示
						showDialog(Const.DIALOG_PURCHASE_ERROR);
					} else {
						String developPayload = "";
						String purchaseID = url.substring("action:purchase//"
								.length());

						// Remembered so mPurchaseFinishedListener can match the result; the empty
						// developer payload is accepted by verifyDeveloperPayload.
						SKU_ID = purchaseID;
						mHelper.launchPurchaseFlow((Activity) context,
								purchaseID, RC_REQUEST_PURCHASE,
								mPurchaseFinishedListener, developPayload);
					}
					handled = true;
				} else if (url.startsWith("action:playmovie//")) {
					Intent intent = new Intent(context, PlayMovie.class);
					startActivity(intent);
					handled = true;
				} else if (url.startsWith("action:copy//")) {
					try {
						String copyText = url.substring("action:copy//".length());
						ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						cm.setText(copyText);
					}catch (Exception e){		
					}
					handled = true;
				} else if (url.startsWith("action:glayout//")) {
					// Hides the grey overlay frame.
					FrameLayout glayOut= (FrameLayout) findViewById(R.id.frame_glay_out);
					glayOut.setVisibility(View.INVISIBLE);
					handled = true;
				} else if (url.startsWith("action:downloadcheck//")) {
					// The argument is URL-encoded path text; decoded and prefixed with
					// HOME_DOMEIN, it becomes the page loaded once downloads are settled, e.g.
					// %2Fmypage becomes HOME_DOMEIN followed by /mypage.
					nextUrl = url.substring("action:downloadcheck//".length());
					try {
						nextUrl = URLDecoder.decode(nextUrl, "UTF8");
						// ドメインを補完
						nextUrl = getString(R.string.HOME_DOMEIN) + nextUrl;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// ダウンロードリストに変更があるか問い合わせる
					exec_downloadlist_api();
					handled = true;
				} else if (url.startsWith("action:tutorialend//")) {
					Track.event(Const.PT_TUTORIAL_END_ID);
					handled = true;
				} else if (url.startsWith("action:openurl//")) {
					try {
						String _tmp = url.substring("action:openurl//".length());
						// The decoded target goes to whatever app handles ACTION_VIEW, and the
						// WebView stays on its current page.
						Uri uri = Uri.parse(URLDecoder.decode(_tmp, "UTF8"));
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(i);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					handled = true;
				} else if (url.startsWith("action:historyback//")) {
					goBackHistory();
					handled = true;
				} else if (url.startsWith("action:progress//")) {
					// The argument is slash-separated: eeaf/<id>[/<n>] sends a conversion with the
					// stored UDID and partytrack/<n> sends event n. For example, eeaf/abc/3 splits
					// into [eeaf, abc, 3] and calls sendConversion(context, abc, udid, 3); limit
					// -1 keeps empty trailing fields, so the length check counts them.
					String strSdk = url.substring("action:progress//".length());

					String[] strs = strSdk.split("/", -1);

					SharedPreferences prefs = getSharedPreferences("sp_user_data", Context.MODE_PRIVATE);
					String udid = prefs.getString("sp_udid", "");

					if (strs[0].startsWith("eeaf")) {
						if (strs.length > 2) {
							EeafSdkMain.sendConversion(context, strs[1], udid, Integer.valueOf(strs[2]));
						} else {
							EeafSdkMain.sendConversion(context, strs[1], udid);
						}
					} else if (strs[0].startsWith("partytrack")) {
						if (strs.length > 1) {
							try {
								// A non-numeric id throws and is ignored, so no event is sent.
								Track.event(Integer.parseInt(strs[1]));
							} catch (Exception e) {
							}
						}
					}
					handled = true;
				} else if (url != null && !url.startsWith("http:") && !url.startsWith("https:")) {
					try {
						view.stopLoading();

						if (!url.isEmpty()) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							try {
								startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							} catch (ActivityNotFoundException e) {
								if (url.startsWith("line:")) {
									try {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
									} catch (android.content.ActivityNotFoundException error) {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
									}
								} else if (url.startsWith("twitter:")) {
									try {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.twitter.android")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
									} catch (android.content.ActivityNotFoundException error) {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.twitter.android")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
									}
								}
							}
						}
					} catch (Exception e) {
					}
					handled = true;
				} else if (url.startsWith("http:") || url.startsWith("https:")) {
					// Reloading here instead of returning false lets customHeaderLoadUrl add the
					// headers for the app's hosts.
					customHeaderLoadUrl(url);
					handled = true;
				}
				return handled;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			public void onPageFinished(WebView view, String url) {
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				// Only negative codes, the WebViewClient ERROR_ values, count as load failures:
				// the broken page is replaced by a blank one and a retry dialog reloads the
				// failing URL.
				if (errorCode < 0) {
					view.loadDataWithBaseURL(null, "", "text/html", "UTF-8",
							null);
					showPageLoadingErrorDialog(failingUrl);
				}
			}

		});

	}

	/**
	 * All navigation the app starts goes through here, so the device headers reach only the app's
	 * own hosts and other hosts get a plain load.
	 */
	void customHeaderLoadUrl(String url) {
		try {
			if (isAppHost(url)) {
				webView.loadUrl(url, extraHeaders);
			} else {
				webView.loadUrl(url);
			}
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Compares the URL's host, ignoring case, with the hosts of HOME_URL, HOME_DOMEIN and API_URL;
	 * a URL without a host, such as a javascript: URL, never counts as an app host.
	 */
	private boolean isAppHost(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		return host.equalsIgnoreCase(Uri.parse(getString(R.string.HOME_URL)).getHost())
				|| host.equalsIgnoreCase(Uri.parse(getString(R.string.HOME_DOMEIN)).getHost())
				|| host.equalsIgnoreCase(Uri.parse(getString(R.string.API_URL)).getHost());
	}


	/**
	 * Only logs; the user sees nothing.
	 */
	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
	}

	/**
	 * Not cancelable, so the only way out is retry, which reloads url and can bring the dialog
	 * back if the load fails again.
	 */
	void showPageLoadingErrorDialog(final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("通信エラー");
		builder.setMessage("通信エラーが発生しました。\n電波のいいところで\n再度試してください。").setCancelable(false)
				.setPositiveButton("リトライ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						customHeaderLoadUrl(url);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	void setWaitScreen(boolean set) {
	}

	/**
	 * moviePlaying is set first, so music started while in the background begins muted. Each
	 * player is stopped and then prepared again, because a stopped MediaPlayer must be prepared
	 * before onResume can start it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		moviePlaying = true;
		if (mp != null) {
			mp.stop();
			try {
				mp.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mp_se_loop != null) {
			mp_se_loop.stop();
			try {
				mp_se_loop.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mp_voice != null) {
			mp_voice.stop();
			try {
				mp_voice.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Android calls this only after onStop, so a pause without a stop leaves moviePlaying set
	 * until the next restart.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (moviePlaying){
			moviePlaying = false;
			if (mp != null) {
				mp.setVolume(bgmVolume, bgmVolume);
			}
		}
	}

	/**
	 * Restarts the music and, with effects on, the looping effect; voices are not restarted. It
	 * also reapplies the seek bar drawables and reports an active user to the SDK on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mp != null) {
			mp.start();
		}
		if (mp_se_loop != null && sePlayFlag) {
			mp_se_loop.start();
		}

		// SeekBarのスタイルを再設定
		SeekBar progress = (SeekBar) findViewById(R.id.seekBar1);
		if (progress != null) {
			progress.setProgressDrawable(getResources().getDrawable(
					R.drawable.seek_bar_custom));
			Drawable drawable = getResources().getDrawable(
					R.drawable.bar_knob);
			progress.setThumb(drawable);
		}

		Log.d(TAG, "EeafSdkMain.sendActiveUser" );
		EeafSdkMain.sendActiveUser(this);
	}

	/**
	 * Nulling mHelper after dispose is what the billing callbacks check to ignore late results;
	 * all players are then released.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}

		if (mp != null) {
			mp.stop();
			mp.reset();
			mp.release();
			mp = null;
		}

		if (mp_se_loop != null) {
			mp_se_loop.stop();
			mp_se_loop.reset();
			mp_se_loop.release();
			mp_se_loop = null;
		}

		if (mp_se != null) {
			mp_se.release();
			mp_se = null;
		}

		if (mp_voice != null) {
			mp_voice.stop();
			mp_voice.reset();
			mp_voice.release();
			mp_voice = null;
		}

	}

	/**
	 * Navigation buttons play the ok effect before loading their page; the back buttons use the
	 * same history logic as action:historyback//.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
		case R.id.back_button_glay_out:
			playSe("ok");
			goBackHistory();
			break;
		case R.id.item_button:
			playSe("ok");
			customHeaderLoadUrl(getString(R.string.USE_ITEM_URL));
			break;
		case R.id.home_button:
			playSe("ok");
			customHeaderLoadUrl(getString(R.string.MY_PAGE_URL));
		    break;
		case R.id.closet_button:
			playSe("ok");
		    customHeaderLoadUrl(getString(R.string.CLOSET_URL));
		    break;
		case R.id.menu_button:
			playJavaScript("window.Game.show_menu();");
			break;
        // Takes effect at once but, like the slider, is saved only through vc_ok_button.
        case R.id.mute_button:
            bgmVolumeSeekBar.setProgress( 0 );
            bgmVolume = 0.0f;
			if (mp != null) {
				mp.setVolume(bgmVolume, bgmVolume);
			}
            break;
		case R.id.vc_ok_button:
			vcFrame = false;
			volumeContorol.setVisibility(View.INVISIBLE);
			switch (sePlayCheckGroup.getCheckedRadioButtonId()) {
				case R.id.se_on_radio:
					sePlayFlag = true;
					break;
				case R.id.se_off_radio:
					sePlayFlag = false;
					// Turning effects off also stops the looping effect, which would otherwise
					// keep playing.
					if (mp_se_loop != null) {
						mp_se_loop.stop();
						mp_se_loop.reset();
						mp_se_loop.release();
						mp_se_loop = null;
					}
					break;
			}

			// SharedPreferencesにBGM音量とSE再生設定を記録
			SharedPreferences prefs = getSharedPreferences("bgm_volume",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat("bgm_volume", bgmVolume);
			editor.putBoolean("se_play", sePlayFlag);
			// commit writes synchronously, so the settings are stored before the handler returns.
			editor.commit();
			break;
		}
	}

	/**
	 * Runs script in the page by loading a javascript: URL; this is how window.Game hooks are
	 * called.
	 */
	void playJavaScript(String fanc){
		webView.loadUrl("javascript:" + fanc);
	}

	/**
	 * Back closes the volume panel if it is open, otherwise asks whether to exit; the search key
	 * is consumed and does nothing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent en) {
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (vcFrame) {
				vcFrame = false;
				volumeContorol.setVisibility(View.INVISIBLE);
				// Discards unsaved slider changes by reloading the last saved volume.
				bgmVolume = getSharedPreferences("bgm_volume",
						Context.MODE_PRIVATE).getFloat("bgm_volume", 0.5f);
				if (mp != null) {
					mp.setVolume(bgmVolume, bgmVolume);
				}
			} else {
				showDialog(Const.DIALOG_YES_NO_MESSAGE);
			}
			res = true;

		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			res = true;
		}
		return res;
	}

	/**
	 * Called through showDialog, which builds each id once and then reuses it. The retry dialogs
	 * repeat the download check or re-post the same receipt; the maintenance dialog returns to Top
	 * and finishes this activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case Const.DIALOG_YES_NO_MESSAGE:
			dialog = new AlertDialog.Builder(this)
					.setTitle("終了確認")
					.setMessage("アプリを終了しますか？")
					.setPositiveButton("はい",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									MainActivity.this.finish();
								}
							}).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case Const.DIALOG_DL_LIST_API_FAILURA:
			dialog = new AlertDialog.Builder(this)
					.setTitle("通信エラー")
					.setMessage("通信環境の良いところで再度接続してください")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exec_downloadlist_api();
						}
					})
					.setCancelable(false)
					.create();
			break;
		case Const.DIALOG_PURCHASE_API_FAILURA:
			dialog = new AlertDialog.Builder(this)
                    .setTitle("通信エラー")
		            .setMessage("通信環境の良いところで再度接続してください")
		            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
	                    	exec_purchase_api();
		                }
		            })
		            .setCancelable(false)
		            .create();
			break;
		case Const.DIALOG_PURCHASE_ERROR:
			dialog = new AlertDialog.Builder(this)
        			.setTitle("エラー")
		            .setMessage("ポイント購入でエラーが発生しました。お手数ですがアプリを再起動してください")
		            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                }
		            })
		            .setCancelable(false)
		            .create();
			break;
		case Const.DIALOG_MAINTENANCE_MODE:
			dialog = new AlertDialog.Builder(this)
					.setTitle("通信エラー")
					.setMessage("現在メンテナンス中です\nしばらくお待ち下さい。")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(context, Top.class);
							startActivity(intent);
							MainActivity.this.finish();
						}
					})
					.setCancelable(false)
					.create();
			break;
		}
		return dialog;
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Every owned purchase is treated as a receipt the server has not confirmed: it becomes
		// resultPurchase and is posted, and consumption follows only when the server accepts it.
		// exec_purchase_api captures resultPurchase when called, so each post carries the purchase
		// current in its loop pass.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			List<Purchase> purchases = inventory.getAllPurchases();
			for (Purchase p : purchases) {
				if (p == null) { continue; };

				if (verifyDeveloperPayload(p)) {
					// first exec api, next consume.
					resultPurchase = p;
					resultStr = p.toString();
					exec_purchase_api();
				}
			}
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Only logs; any granting is done by the server post that runs before consumption.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			} else {
				complain("Error while consuming: " + result);
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// After a successful, accepted purchase, the price is reported to tracking. When the SKU
		// is the one launched, the receipt and SKU are saved under sp_result and sp_sku_id before
		// posting, so new purchases stay blocked until the server confirms, and the startup
		// inventory query retries it after a restart.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				setWaitScreen(false);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				return;
			}

			Log.d(TAG, "Purchase successful.");
			sendPurchaseInfo(purchase);

			if (purchase.getSku().equals(SKU_ID)) {
				Log.d(TAG, "Purchase is " + SKU_ID);
				resultPurchase = purchase;
				resultStr = purchase.toString();

				SharedPreferences prefs = getSharedPreferences("sp_user_data", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("sp_result", resultStr);
				editor.putString("sp_sku_id", SKU_ID);
				editor.commit();

				exec_purchase_api();
			}
		}
	};

	// ユーザ情報(付与認識前) をサーバーへ送信
	private void exec_purchase_api() {
		// Captured now so the success handler consumes this purchase even if the field changes
		// before the reply arrives.
		final Purchase purchase = resultPurchase;
		HttpPostTask post = new HttpPostTask(this,getString(R.string.API_URL)+"purchase",
				new HttpPostHandler() {
			@Override
			public void onPostCompleted(String response, Map<String, String> header) {			// 送信成功
				Log.v("exec_post", ""+response);
				SharedPreferences prefs = getSharedPreferences("sp_user_data", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Cleared only after the server has accepted the receipt, which allows purchases
				// again; consumption is requested only after that.
				editor.putString("sp_result", "");
				editor.commit();

				//in-app consume
				if (mHelper != null) {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}

				// Game側で付与完了受信
				playJavaScript("window.Game.point_shop.completion();");

			}
			@Override																															// サーバーへの送信に失敗
			public void onPostFailed(int http_status, String response) {
				// 503 means maintenance and leads back to Top; any other failure offers a retry
				// that posts the same receipt again.
				if ( 503 == http_status){
					MainActivity.this.showDialog(Const.DIALOG_MAINTENANCE_MODE);
				} else {
					MainActivity.this.showDialog(Const.DIALOG_PURCHASE_API_FAILURA);
				}
			}
		});
		SharedPreferences prefs = getSharedPreferences("sp_user_data", Context.MODE_PRIVATE);
		String udid = prefs.getString("sp_udid", "error");
		Log.d(TAG, "resultStr = " + resultStr);
		// Sends resultStr from its first '{' to the end; resultStr must contain one, since indexOf
		// would give -1 and substring would throw.
		int res = resultStr.indexOf("{");
		String purchaseData = resultStr.substring(res,resultStr.length());
		Log.d(TAG, "purchaseData = " + purchaseData);

		// アプリバージョンを取得
		String versionName = "";
		PackageManager packageManager = getPackageManager();
		String packageName = getPackageName();
		int flags = PackageManager.GET_ACTIVITIES;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					packageName, flags);
			versionName = String.valueOf(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String header = "appver=" + versionName + ";model=" + Build.DEVICE
				+ ";os=android;osver=" + Build.VERSION.RELEASE;

		// 現在時刻を取得
		long t = System.currentTimeMillis();
		// The header values are device info, a hex MD5 of the endpoint URL, payload, timestamp,
		// UDID and API_ARGUMENT joined by semicolons, and the UDID; the same t, uuid and payload
		// are also posted as parameters.
		post.setPostHeader(
				new String[]{header, md5(getString(R.string.API_URL)+"purchase"+";"+purchaseData+";"+t+";"+udid+";"+getString(R.string.API_ARGUMENT)), udid}
				, 3);
		post.addPostParam("t", ""+t);
		post.addPostParam("uuid", ""+udid);
		post.addPostParam("purchase_data",""+purchaseData);
		post.execute();
	}

	/**
	 * Asks the server whether the files recorded in sp_filenames need downloading. Only one check
	 * runs at a time: lockDownloading must succeed, and every way out (empty list, parse error,
	 * post failure or DownloadActivity's result) clears the lock with setDownloading(false).
	 */
	private void exec_downloadlist_api() {
		if ( !DownloadActivity.lockDownloading() ) {
			Log.d(TAG, "downloading locked.");
			return;
		}

		HttpPostTask post = new HttpPostTask(this,getString(R.string.API_URL)+"downloadlist",
				new HttpPostHandler() {
			@Override
			public void onPostCompleted(String response, Map<String, String> header) {			// 送信成功
				try {
					JSONObject json = new JSONObject(response);
					String downloadList = json.getString("downloadlist");
					Log.v("exec_post", "downloadList="+downloadList);
					// An empty JSON array means nothing to fetch, so the saved nextUrl is loaded
					// directly.
					if ( downloadList.equals("[]") ) {
						DownloadActivity.setDownloading(false);
						customHeaderLoadUrl(nextUrl);
						return;
					}

					// Turns the JSON array text into names by stripping brackets and quotes and
					// splitting on commas: ["a.ogg","b.png"] becomes {a.ogg, b.png}.
					downloadList = downloadList.replaceAll("\\[","");
					downloadList = downloadList.replaceAll("\\]","");
					downloadList = downloadList.replaceAll("\"","");
					downloadLists = downloadList.split(",");
					Log.v("exec_post", "downloadLists="+downloadLists);
					// ダウンロードインテント
					Intent intent = new Intent(context, DownloadActivity.class);
					intent.putExtra("DL_LIST", downloadLists);
					startActivityForResult(intent, RC_REQUEST_DOWNLOAD);
				} catch (JSONException e) {
					DownloadActivity.setDownloading(false);
					MainActivity.this.showDialog(Const.DIALOG_DL_LIST_API_FAILURA);
				}
			}
			@Override																															// サーバーへの送信に失敗
			public void onPostFailed(int http_status, String response) {
				DownloadActivity.setDownloading(false);
				if ( 503 == http_status){
					MainActivity.this.showDialog(Const.DIALOG_MAINTENANCE_MODE);
				} else {
					MainActivity.this.showDialog(Const.DIALOG_DL_LIST_API_FAILURA);
				}
			}
		});
		SharedPreferences prefs = getSharedPreferences("sp_user_data", Context.MODE_PRIVATE);
		String udid = prefs.getString("sp_udid", "error");

		// The stored file list is wrapped in braces and used both as the files parameter and
		// inside the hash.
		String filenames = "{" + prefs.getString("sp_filenames", "") + "}";
		// アプリバージョンを取得
		String versionName = "";
		PackageManager packageManager = getPackageManager();
		String packageName = getPackageName();
		int flags = PackageManager.GET_ACTIVITIES;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					packageName, flags);
			versionName = String.valueOf(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String header = "appver=" + versionName + ";model=" + Build.DEVICE
				+ ";os=android;osver=" + Build.VERSION.RELEASE;

		// 現在時刻を取得
		long t = System.currentTimeMillis();
		// Same signing scheme as exec_purchase_api, with the downloadlist endpoint and the file
		// list in place of the receipt.
		post.setPostHeader(
				new String[]{header, md5(getString(R.string.API_URL)+"downloadlist"+";"+filenames+";"+t+";"+udid+";"+getString(R.string.API_ARGUMENT)), udid}
				, 3);
		post.addPostParam("t", ""+t);
		post.addPostParam("uuid", ""+udid);
		post.addPostParam("files",""+filenames);
		post.execute();
	}

	/**
	 * Hex MD5 of the string's bytes in the platform default charset, two lowercase digits per byte
	 * for 32 in all, or an empty string if MD5 is unavailable. A byte 0x0A gives "a" from
	 * toHexString and is padded to "0a"; byte -1 is masked with 0xFF to 255, giving "ff".
	 */
	public static String md5(String s) {
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(s.getBytes());
			byte[] messageDigest =md.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while(h.length() < 2) h = "0" + h;
				hexString.append(h);
			}
			result = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the file with a single read into a buffer sized by available(); any exception is
	 * rethrown as is.
	 */
	public byte[] loadBytes(File file ) throws Exception {
		try {
			InputStream is = new FileInputStream( file );
			byte[] bytes = new byte[ is.available() ];
			is.read( bytes );
			is.close();
			return bytes;
		}
		catch( Exception e ) {
			throw e;
		}
	}

	/**
	 * Writes bytes to file, replacing what it held; any exception is rethrown.
	 */
	public void saveBytes(File file, byte[] bytes ) throws Exception {
		try {
			OutputStream os = new FileOutputStream( file );
			os.write(bytes);
			os.close();
		}
		catch( Exception e ) {
			throw e;
		}
	}

	/**
	 * Copies the stream until read returns -1 and returns all the bytes; the stream is left open
	 * for the caller.
	 */
	public byte[] readAll(InputStream inputStream) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[301024];
		int len;
		while ((len = inputStream.read(buffer)) >= 0) {
			bout.write(buffer, 0, len);
		}
		return bout.toByteArray();
	}

	// 2つ前をロードしてリダイレクトされているパターンを処理
	private int getHistoryBackStep() {
		// Returns -1, or -2 when the current page's query contains downloadcheck and its host and
		// path match the previous entry. Any exception, such as no previous entry, leaves the step
		// at 1. The negative value goes straight to goBackOrForward.
		int step = 1;
		try {
			WebBackForwardList history = webView.copyBackForwardList();
			URL curUrl = new URL(history.getItemAtIndex(history.getCurrentIndex()).getUrl());
			Log.d(TAG,"cur:"+history.getCurrentIndex());

			URL prevUrl = new URL(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());

			// ダウンロード画面に飛ぶ前のURLへ
			String query = curUrl.getQuery();
			if (query != null && query.contains("downloadcheck") && curUrl.getHost().equalsIgnoreCase(prevUrl.getHost()) && curUrl.getPath().equalsIgnoreCase(prevUrl.getPath())) {
				step = 2;
			}
		} catch (java.lang.Exception e) {
			Log.d(TAG,"unknown exception. " + e.getMessage());
		}

		return -step;
	}

	/**
	 * Moves back by the computed number of entries, or loads HOME_URL when the history is not that
	 * deep, e.g. on the first page.
	 */
	private void goBackHistory() {
		try {
			int backStep = getHistoryBackStep();
			if (webView.canGoBackOrForward(backStep)) {
				webView.goBackOrForward(backStep);
			} else {
				customHeaderLoadUrl(getString(R.string.HOME_URL));
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any previous effect with a new player for the raw resource file, so only one
	 * one-shot effect plays at a time; the player is created even with effects off but started
	 * only when sePlayFlag is set. On any exception the player is torn down, and a failure during
	 * that teardown is swallowed.
	 */
	private void playSe(String file){
		try {
			if (mp_se != null) {
				if (mp_se.isPlaying()) {
					mp_se.stop();
				}
				mp_se.reset();
				mp_se.release();
				mp_se = null;
			}
			mp_se = MediaPlayer.create(
					context, Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + file)
			);
			if (mp_se != null && sePlayFlag) {
				mp_se.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				mp_se.stop();
				mp_se.reset();
				mp_se.release();
				mp_se = null;
			} catch (Exception se) {
				e.printStackTrace();
			}
		}

	}

}
