/*
 * Receives the Message that HttpPostTask sends on completion and unpacks its Bundle on the
 * handler's own thread. The success flag picks which of the two abstract callbacks runs. Only the
 * content-timestamp entry is copied into the headers map, so that map is otherwise empty.
 */
package jp.co.norlerio.otome.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public abstract class HttpPostHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        Bundle _response_bundle = msg.getData();
        boolean _http_res_boolean = _response_bundle.getBoolean("http_post_success");
        Object _http_res_obj = _response_bundle.get("http_response");
        // HttpPostTask always stores "http_response" as a string, holding either the body or its
        // error message.
        String _http_res_str = _http_res_obj.toString();
        int _http_res_status = _response_bundle.getInt("http_status");
        Map<String, String> _http_headers = new HashMap<String, String>();

        if(_response_bundle.containsKey("X-DEC-CONTENT-TIMESTAMP")){
        	String str = _response_bundle.getString("X-DEC-CONTENT-TIMESTAMP");
        	_http_headers.put("X-DEC-CONTENT-TIMESTAMP", str);
        }

        // Success depends only on the flag; a failure passes the stored status, which is 200 when
        // no HTTP response was received.
        if (_http_res_boolean) {
            onPostCompleted(_http_res_str, _http_headers);
        } else {
            onPostFailed(_http_res_status, _http_res_str);
        }
    }

    /*
     * POST送信に成功した場合に呼び出されるメソッド
     * Activityのメソッドからオーバーライドすること
     */
    public abstract void onPostCompleted(String response, Map<String, String> headers);


    /*
     * POST送信に失敗した場合に呼び出されるメソッド
     * Activityのメソッドからオーバーライドすること
     */
    public abstract void onPostFailed(int http_status, String response);

}
