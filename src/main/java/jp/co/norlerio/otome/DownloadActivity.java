/*
 * Downloads the files named in the "DL_LIST" extra, one request at a time, into
 * Android/data/<package> on external storage. onCreate starts the first request. Each success
 * saves the file name with the server's timestamp, moves the index on, updates the percentage text
 * and rose images, and starts the next request; after the last file the activity finishes. A 503
 * shows a maintenance dialog that leads to Top, and any other failure shows a dialog whose OK asks
 * for the same file again. Splush reads the static downloading flag and returns the user here
 * while it is set.
 */
package jp.co.norlerio.otome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import jp.co.norlerio.otome.util.GifView;
import jp.co.norlerio.otome.util.HttpPostHandler;
import jp.co.norlerio.otome.util.HttpPostTask;

public class DownloadActivity extends Activity {
	
	// 定数定義
	static final String TAG = "OTOME";

	// バッググラウンデッドDLの状態を保持する変数
	private static boolean downloading = false;

	LinearLayout imgContainer = null;
	LinearLayout imgContainer2 = null;

	/**
	 * Index of the file now being requested, which also equals the number of files finished. The
	 * success callback uses it to name the saved entry before it increases it.
	 */
	int downloadCount;
	String[] downloadLists;
	private File dataDir;
	boolean fileDownload;
	
	TextView loadProg;
	/**
	 * Number of rose images already lit, from 0 to 5. roseChange lights them strictly in order.
	 */
	int roseCount;
	File pubFileDataDir;
	
	/**
	 * Replaced on each request. The success callback calls task.setFileDownload before it starts
	 * the next request, so that call reaches the task that just finished.
	 */
	HttpPostTask task;
	boolean firstDlFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "DownloadActivity::onCreate################################################################");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		
		// Must hold at least one name, because exec_download_api reads downloadLists[0] at once.
		downloadLists = getIntent().getStringArrayExtra("DL_LIST");
		downloadCount = 0;
		// SD カードがマウントされているか
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// 保存先ディレクトリを取得
			dataDir = new File(Environment.getExternalStorageDirectory() + "/Android/data", getPackageName());
			// ディレクトリを作成
			dataDir.mkdirs();
			// ダウンロードAPI
			exec_download_api();

			// リソースの gif アニメを表示 ここから
			// インスタンス生成
			GifView gifView = new GifView(this);
			// gifアニメを指定
			gifView.setGif(R.drawable.loadnow);
			// 大元（?）となる LinearLayout インスタンスを取得
			imgContainer = (LinearLayout)findViewById(R.id.ImgContainer);
			// LinearLayout に画像を追加
			imgContainer.addView(gifView);

			// 2つ目の gif アニメ
			GifView gifView2 = new GifView(this);
			gifView2.setGif(R.drawable.pleasewait);
			imgContainer2 = (LinearLayout)findViewById(R.id.ImgContainer2);
			imgContainer2.addView(gifView2);
			// ここまで
			
			loadProg = (TextView)findViewById(R.id.load_progress);
			loadProg.setText("0%");
			
			roseCount = 0;
		} else {
			// Without mounted storage only this alert appears and no download starts.
			new AlertDialog.Builder(this)
				.setMessage("SDカードが必要です")
				.setPositiveButton("OK", null)
				.show();
		}

	}

	/**
	 * Builds and starts one signed POST for downloadLists[downloadCount], with callbacks that
	 * chain the next file or handle failure.
	 */
	private void exec_download_api() {
		task = new HttpPostTask(this, getString(R.string.API_URL) + "download",
			new HttpPostHandler() {
			    @Override
			    public void onPostCompleted(String response, Map<String, String> headers) {
					SharedPreferences pref = getSharedPreferences(Const.SP_USER_DATA, MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();

					String utc = headers.get(Const.CONTENT_TIMESTAMP);

					String files = pref.getString(Const.SP_FILENAMES, "");
					if (files.length() > 0) {
						// SP_FILENAMES grows as comma-separated "name":timestamp pairs. For
						// example, a.zip at 100 then b.zip at 200 gives "a.zip":100,"b.zip":200.
						// The empty check keeps a leading comma out, and a repeated name is
						// appended again. A missing header is stored as the text null.
						editor.putString(Const.SP_FILENAMES, files + ",\"" + downloadLists[downloadCount] + "\":" + utc);
					} else {
						editor.putString(Const.SP_FILENAMES, "\"" + downloadLists[downloadCount] + "\":" + utc);
					}
					editor.commit();
					
					downloadCount++;
					fileDownload = false;
					task.setFileDownload(fileDownload);
					if (downloadLists.length > downloadCount) {
						// Example with 3 files: after the first, round(100.0/3*1) = 33; after the
						// second, round(66.67) = 67.
						long barPoint = Math.round(100.0 / downloadLists.length * downloadCount);
						
						if(barPoint > 100){
							barPoint = 100;
						}
						
						loadProg.setText(barPoint +"%");
						roseChange((int)barPoint);
						// Each next file starts only from the previous file's success, so requests
						// never overlap.
						exec_download_api();
					} else {
						loadProg.setText("100%");
						roseChange(100);
						finish();
					}
			    }

			    @Override
			    public void onPostFailed(int http_status, String response) {
			    	if(503 == http_status){
			    		showDialog(Const.DIALOG_MAINTENANCE_MODE);
			    	}else{
						// The retry dialog's OK calls exec_download_api with downloadCount
						// unchanged, so the same file is requested again.
						fileDownload = false;
						task.setFileDownload(fileDownload);
						showDialog(Const.DIALOG_DL_API_FAILURA);
			    	}
			    }
			}
		);

		// 端末情報取得
		SharedPreferences pref = getSharedPreferences(Const.SP_USER_DATA, MODE_PRIVATE);
		String udid = pref.getString(Const.SP_UDID, "error");

		String fileNames = "";
		try {
			// The same encoded name goes into both the signature and the "file" parameter, so the
			// two always match. UTF-8 is always supported, so the catch does not run in practice.
			fileNames = URLEncoder.encode(downloadLists[downloadCount], "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// APPバージョンを取得する
		String versionName = "";
		PackageManager packeageManager = this.getPackageManager();
		try { 
			// Despite the variable name, this holds the integer versionCode, and that number is
			// what the appver header carries.
			versionName =  String.valueOf(packeageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String[] headers = new String[3];
		headers[0] = "appver=" + versionName + ";model=" + Build.DEVICE + ";os=android;osver=" + Build.VERSION.RELEASE;
		// Read once so that the signature and the "t" parameter carry the same milliseconds.
		long utc = System.currentTimeMillis();

		String msg = getString(R.string.API_URL) + "download";
		msg = msg + ";" + fileNames + ";" + utc + ";" + udid;
		// Signs "<API_URL>download;<encodedName>;<millis>;<udid>;<API_ARGUMENT>". The result
		// becomes the second header.
		msg = md5(msg + ";" + getString(R.string.API_ARGUMENT));
		headers[1] = msg;
		headers[2] = udid;
		task.setPostHeader(headers, 3);
		task.addPostParam("t", "" + utc);
		task.addPostParam("uuid", "" + udid);
		task.addPostParam("file", "" + fileNames);

		// The local file takes the raw name, not the URL-encoded one.
		pubFileDataDir = new File(dataDir, downloadLists[downloadCount]);
		task.setFileDataDir(pubFileDataDir);
		fileDownload = true;
		task.setFileDownload(fileDownload);
		task.setShowDialog(false);
		task.execute();
	}

    // 署名生成用関数
    public static String md5(String value) {
		// Returns 32 lowercase hex digits, or "" if MD5 is unavailable. The & 0xff turns a
		// negative byte such as -1 into 255 ("ff"), and the loop pads 0x0A from "a" to "0a".
		// getBytes uses the platform's default charset.
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(value.getBytes());
			byte[] md5 = md.digest();
			StringBuffer sb = new StringBuffer();
			String str;
			for(int i = 0; i < md5.length; i++) {
				str = Integer.toHexString(md5[i] & 0xff);
				while (str.length() < 2)
					str = "0" + str;
				sb.append(str);
			}
			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
    
    // 戻るボタン・検索ボタンを無効にする
  	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
  		// Returning true marks Back and Search as handled, so Back does not finish the screen
  		// mid-download. Other keys return false without calling super.
  		switch (keyCode) {

  		case KeyEvent.KEYCODE_SEARCH:
  		case KeyEvent.KEYCODE_BACK:
  			return true;

  		default:
  			break;
  		}
  		return false;
  	}

  /**
   * Both dialogs are non-cancelable, so only OK closes them. Any other id returns null.
   */
  protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		final Activity activity = this;
		switch (id) {
		case Const.DIALOG_MAINTENANCE_MODE:
			builder = new AlertDialog.Builder(this)
			.setTitle("通信エラー")
			.setMessage("現在メンテナンス中です\nしばらくお待ち下さい。")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {   
					
						Intent intent = new Intent(activity, Top.class);
						startActivity(intent);
						finish();
					
				}
			}).setCancelable(false);
			dialog = builder.create();
			break;
			
		case Const.DIALOG_DL_API_FAILURA:
			builder = new AlertDialog.Builder(this)
			.setTitle("通信エラー")
			.setMessage("通信環境の良いところで再度接続してください")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					exec_download_api();
				}
			}).setCancelable(false);
			dialog = builder.create();
			break; 
		default:
			break;
		}
		return dialog;
	}

  
	// ローズバーを変更させる  
	void roseChange (int prog){
	
		// The ifs run in sequence, so one call can light several roses. For example, going from 0
		// to 67 lights roses 1, 2 and 3, then stops because 67 < 80.
		if(roseCount == 0 && prog >= 20){
			ImageView roseImage = (ImageView)findViewById(R.id.load_rose1);
			roseImage.setImageResource(R.drawable.load_rose01_a);
			roseCount++;
		}
		if(roseCount == 1 && prog >= 40){
			ImageView roseImage = (ImageView)findViewById(R.id.load_rose2);
			roseImage.setImageResource(R.drawable.load_rose02_a);
			roseCount++;
		}
		if(roseCount == 2 && prog >= 60){
			ImageView roseImage = (ImageView)findViewById(R.id.load_rose3);
			roseImage.setImageResource(R.drawable.load_rose03_a);
			roseCount++;
		}
		if(roseCount == 3 && prog >= 80){
			ImageView roseImage = (ImageView)findViewById(R.id.load_rose4);
			roseImage.setImageResource(R.drawable.load_rose04_a);
			roseCount++;
		}
		if(roseCount == 4  && prog >= 100){
			ImageView roseImage = (ImageView)findViewById(R.id.load_rose5);
			roseImage.setImageResource(R.drawable.load_rose05_a);
			roseCount++;
		}
		
	}

  
	/**
	 * setDownloading
	 * バックグランドDL状態を変更する
	 * 			
	 * @param value ダウンロード状態
	 */
	public synchronized static void setDownloading(boolean value) {
	    downloading = value;
	}
	
	/**
	 * isDownloading
	 * ダウンロード状態を取得する
	 * @return
	 * boolean ダウンロード状態
	 */
	public synchronized static boolean isDownloading() {
	    return downloading;
	}
	
	/**
	 * lockDownloading
	 * DL状態を取得して、なければDL状態のロックをする
	 * @return
	 * boolean　ロックできた場合 true
	 */
	public synchronized static boolean lockDownloading() {
	  // The check and the set happen under one class lock; the nested synchronized calls re-enter
	  // the same lock. Only a caller that finds the flag false gets true.
	  boolean locked = false;
	    if (!isDownloading()) {
	    	setDownloading(true);
	    	locked = true;
	    }
	    return locked;
	}

}
