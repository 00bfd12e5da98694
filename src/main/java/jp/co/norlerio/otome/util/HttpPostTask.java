/*
 * Sends one form-encoded POST in the background and reports the result to a Handler. The caller
 * adds parameters and optionally sets headers, file download, the target file and dialog display,
 * all before execute. onPreExecute shows a progress dialog and builds the response handler.
 * doInBackground builds and sends the request, and the handler records the status and either keeps
 * the body as text or streams it into a file. onPostExecute packs the outcome into a Bundle for
 * the handler; success means only that no error message was recorded.
 */
package jp.co.norlerio.otome.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import jp.co.norlerio.otome.R;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpPostTask extends AsyncTask<Void, Void, Void> {

	private String request_encoding = "UTF-8";
	private String response_encoding = "UTF-8";

	private Activity parent_activity = null;
	private String post_url = null;
	private Handler ui_handler = null;
	private List<NameValuePair> post_params = null;

	private ResponseHandler<Void> response_handler = null;
	private String http_err_msg = null;
	private String http_ret_msg = null;
	/**
	 * Stays 200 when no response was received at all (bad URL, encoding or IO failure), so those
	 * failures reach the handler with status 200.
	 */
	private int http_status = HttpStatus.SC_OK;

	private ProgressDialog dialog = null;

	private String http_file_timestamp = null;

	// x-dec-header 関連
	boolean setHeader;
	int headersNum;
	/**
	 * Replaced by setPostHeader. Slot 0 is sent whenever headers are set, and slots 1 and 2 only
	 * when the count allows.
	 */
	String[] headers = new String[3];

	File pubFileDataDir;

	boolean fileDownload;

	boolean showDialog;

	public HttpPostTask(Activity parent_activity, String post_url,
			Handler ui_handler) {
		this.parent_activity = parent_activity;
		this.post_url = post_url;
		this.ui_handler = ui_handler;
		post_params = new ArrayList<NameValuePair>();
		setHeader = false;
		headersNum = 0;
		showDialog = true;

	}

	/*
	 * HTTP POSTパラメータを追加するメソッド HTTP
	 * POSTパラメータに追加する要素があれば、この関数を実行して、POSTパラメータを追加すること
	 */
	public void addPostParam(String post_name, String post_value) {
		post_params.add(new BasicNameValuePair(post_name, post_value));

	}

	/**
	 * num decides which optional headers are added, so the array must hold at least num entries.
	 */
	public void setPostHeader(String[] header, int num){
		headersNum = num;
		headers = header;
		setHeader = true;

	}

	public void setFileDownload(boolean flag){
		fileDownload = flag;
	}

	public void setShowDialog(boolean flag){
		showDialog = flag;
	}

	public void setFileDataDir(File file){
		pubFileDataDir = file;
	}


	@Override
	protected void onPreExecute() {
		if(showDialog){
			dialog = new ProgressDialog(parent_activity);
			dialog.setMessage("通信中・・・");
			dialog.setCancelable(false);
			dialog.show();
		}

		response_handler = new ResponseHandler<Void>() {

			@Override
			public Void handleResponse(HttpResponse response_obj) throws IOException {
				Log.d("posttest","レスポンスコード："
						+ response_obj.getStatusLine().getStatusCode());

				int status = response_obj.getStatusLine().getStatusCode();
				http_status = status;
				/*
				 * レスポンスコードによって処理を分ける
				 */
				switch(status){
					case HttpStatus.SC_OK:			//200
						Log.d("posttest","レスポンス取得に成功");

						if(fileDownload){
							Header[] header = response_obj.getAllHeaders();
							for(Header hd : header){
								if(hd.getName().equalsIgnoreCase("X-DEC-CONTENT-TIMESTAMP")){
									http_file_timestamp = hd.getValue();
								}
							}
							// The same size is used for the read buffer and for both buffered
							// streams.
							final int BUFFER_SIZE = 301024;		// バッファーサイズ
							File file = pubFileDataDir; // PubFile保存先
							// mkdir creates only the immediate parent, not missing ancestors.
							file.getParentFile().mkdir();  // 親ディレクトリを作成

							InputStream is = null;
							BufferedInputStream in   = null;
							BufferedOutputStream out = null;

							is = response_obj.getEntity().getContent();
							in = new BufferedInputStream(is, BUFFER_SIZE);
							// false opens the file for overwrite, so an existing file is replaced
							// rather than appended to.
							out = new BufferedOutputStream(new FileOutputStream(file, false), BUFFER_SIZE);
							byte[] buf = new byte[BUFFER_SIZE];
							int size;

							try {
								// インプットストリームチェック(１バッファー分ずつ読み取る)
								while (-1 != (size = in.read(buf))) {
									// bufを読み込む
									out.write(buf, 0, size);
								}

								out.flush();
							} finally {
								// ストリームを閉じる
								out.close();
								in.close();
							}

							// In file mode the body is in the file, so this fixed text only fills
							// the response slot.
							http_ret_msg = "インプットストリームの中に・・・";
						}else{
							http_ret_msg = EntityUtils.toString(response_obj.getEntity(),
									response_encoding);
						}
						break;
					case HttpStatus.SC_NOT_FOUND:	//404
						Log.d("posttest","存在しない");
						// Any non-200 status sets an error message, which makes onPostExecute
						// report failure while keeping the real status.
						http_err_msg = "404 Not Found";
						break;
					case HttpStatus.SC_SERVICE_UNAVAILABLE:  //503
						http_err_msg = "メンテナンス中です。";
						break;
					default:
						Log.d("posttest","通信エラー");
						http_err_msg = "通信エラーが発生";
						break;
				}

				return null;
			}
		};
	}

	@Override
	protected Void doInBackground(Void... unused) {
		Log.d("posttest","postします");

		URI post_uri ;
		/*
		 * URLの書式はOK?
		 */
		try {
			post_uri = new URI(post_url);
			Log.d("posttest","URLはOK");
		} catch (URISyntaxException e) {
			e.printStackTrace();
			http_err_msg = "不正なURL";
			return null;
		}

		HttpPost http_post_req = new HttpPost(post_uri);

		try {

			// Custom headers and the Cookie header are sent only after setPostHeader has been
			// called.
			if(setHeader){
				http_post_req.setHeader("X-DEC-DEVICE-INFO", headers[0]);
				if(headersNum >= 2){
					http_post_req.addHeader("X-DEC-SIGNATURE", headers[1]);
				}

				if(headersNum >= 3){
					http_post_req.addHeader("X-DEC-DEVICE-ID", headers[2]);
				}
				http_post_req.addHeader("Cookie", parent_activity.getString(R.string.COOKIE_HEADER));
			}


			// Parameters are form-encoded as UTF-8 in the order they were added.
			http_post_req.setEntity(new UrlEncodedFormEntity(post_params, request_encoding));

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			http_err_msg = "不正な文字コード";
			return null;
		}
		DefaultHttpClient client = new DefaultHttpClient();
		Log.d("posttest","POST開始");
		try {
			// The response handler built in onPreExecute runs inside this call on the background
			// thread, so a failed file write surfaces here as an IOException.
			client.execute(http_post_req, response_handler);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			http_err_msg = "プロトコルのエラー";
		} catch (IOException e) {
			e.printStackTrace();
			http_err_msg = "IOエラー";
		}

		// Shut down after every request, since each task creates its own client.
		client.getConnectionManager().shutdown();

		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		if(showDialog){
			dialog.dismiss();
		}

		Message response_msg = new Message();
		Bundle response_bundle = new Bundle();

		// Example: a 404 sets http_err_msg, so the bundle carries failure, "404 Not Found" and
		// status 404.
		if (http_err_msg != null) {
			response_bundle.putBoolean("http_post_success", false);
			response_bundle.putString("http_response", http_err_msg);
		} else {
			response_bundle.putBoolean("http_post_success", true);
			response_bundle.putString("http_response", http_ret_msg);

			if(fileDownload){
				// Null when the response had no X-DEC-CONTENT-TIMESTAMP header.
				response_bundle.putString("X-DEC-CONTENT-TIMESTAMP", http_file_timestamp);
			}
		}
		response_bundle.putInt("http_status", http_status);

		response_msg.setData(response_bundle);

		// The handler's handleMessage then runs on the handler's looper thread and picks the
		// callback.
		ui_handler.sendMessage(response_msg);

	}


}
