/*
 * Plays a video bundled as a raw resource in a VideoView and finishes the activity when playback
 * completes. Playback restarts on return if it has stopped, and is stopped when the activity is
 * destroyed.
 */
package jp.co.norlerio.otome;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.VideoView;

public class PlayMovie extends Activity implements MediaPlayer.OnCompletionListener {

	VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_movie);
		videoView = (VideoView) findViewById(R.id.videoView);
		
		videoView.setOnCompletionListener(this);
	    String fileName = "android.resource://" + getPackageName() + "/" + R.raw.ok;
	    videoView.setVideoURI(Uri.parse(fileName));
	    videoView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// 再生が完了した時の処理
		Log.v("mitsukoi", "onCompletion");
		finish();
	}
	
	@Override
	protected void onRestart() {
	    super.onRestart();
	    if (!videoView.isPlaying()) {
	    	videoView.start();
	    }
	}
	
	@Override
	protected void onDestroy() {
		Log.v("mitsukoi", "onDestroy");
	    super.onDestroy();
	    if (videoView.isPlaying()) {
	    	videoView.pause();
	    }
	    videoView.stopPlayback();
	}
}
