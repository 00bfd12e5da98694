/*
 * Shows an animated GIF, or a still image when the data does not decode as a GIF, loaded from a
 * file path or a raw resource. Each setGif call clears the old image and decodes on a new
 * background thread, which publishes the size and either the decoder or a bitmap. It then resizes
 * the view through a handler on the constructing thread. onDraw draws a loading text, the still
 * bitmap, or the current frame, advancing frames by their delays and repeatedly invalidating to
 * keep the animation running.
 */
package jp.co.norlerio.otome.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class GifView extends View {
    private String filePath;
    private GifDecoder decoder;
    private Bitmap bitmap;
    private int resId;
    private int width;
    private int height;
    /**
     * Time at which the current frame started showing; frame timing advances from here.
     */
    private long time;
    private int index;
    private boolean decoding = false;
    /**
     * Created on the constructing thread, normally the UI thread, so layout changes posted to it
     * run there.
     */
    private Handler handler = new Handler();

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    private InputStream getInputStream() {
        if (filePath != null) {
            try {
                return new FileInputStream(filePath);
            } catch (FileNotFoundException e) {
            }
        }
        // A file path is tried first; if it is null or the file is missing, resId is used, and a
        // resId of 0 or less yields null.
        return resId > 0 ? getContext().getResources().openRawResource(resId) : null;
    }

    public void setGif(String filePath) {
        this.filePath = filePath;
        // Clearing the other source keeps getInputStream from falling back to an image left from
        // an earlier call.
        this.resId = 0;
        decode();
    }

    public void setGif(int resId) {
        this.resId = resId;
        this.filePath = null;
        decode();
    }

    private void decode() {
        // The old image is cleared first so onDraw shows the loading text rather than the previous
        // image.
        release();
        decoding = true;
        time = System.currentTimeMillis();
        index = 0;

        new Thread() {
            @Override
            public void run() {
                try {
                	GifDecoder decoder = new GifDecoder();
                	decoder.read(getInputStream());
                	width = decoder.width;
                	height = decoder.height;
                	// A zero size is treated as "not a GIF" and thrown into the BitmapFactory
                	// fallback.
                	if (width == 0 || height == 0) {
                		throw new Exception();

                	}
                	GifView.this.decoder = decoder;

                } catch (Throwable e) {
                    // GIFとして読めない場合は通常の画像として読み込む
                    try {
                        // A fresh stream is opened because the GIF attempt consumed the first one.
                        InputStream is = getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                        GifView.this.bitmap = bitmap;

                    } catch (Exception e2) {
                    }

                } finally {

                	// 画像サイズ変更
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // setLayoutParams must run on the UI thread, so it is posted rather
                            // than called from the decode thread.
                            setLayoutParams(new LinearLayout.LayoutParams(width, height));
                        }

                    });
                    postInvalidate();
                    decoding = false;

                }

            }

        }.start();

    }

    public void release() {
        decoder = null;
        bitmap = null;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (decoding) {
            Paint paint = new Paint();

            paint.setColor(Color.rgb(180, 150, 150));
            canvas.drawText("Loading ...", 20, 30, paint);
            // Invalidating while decoding keeps redrawing until decoding clears and the image
            // appears.
            invalidate();

        } else if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);

        } else if (decoder != null) {
            long now = System.currentTimeMillis();

            // Example: with time 1000, a 100 ms delay and now 1150, the index moves to 1 and time
            // becomes 1100. Only one frame advances per draw, and the index wraps to 0 past the
            // last frame.
            if (time + decoder.getDelay(index) < now) {
                time += decoder.getDelay(index);
                index++;

                if (index >= decoder.getFrameCount()) {
                    index = 0;

                }

            }

            Bitmap bitmap = decoder.getFrame(index);

            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, null);

            }

            // Requesting another draw every time is what keeps the animation moving.
            invalidate();

        }

    }

}
