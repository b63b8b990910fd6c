/*
 * Runnable that downloads and decodes an image from a URL on the thread that runs it, then posts
 * to the main looper to set the bitmap and call the listener. Any exception leaves the bitmap
 * null: the view keeps its current image but the listener still fires, so a caller can stop a
 * progress indicator in either case.
 */
package br.com.zalrevio.grampsecurity.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a picture from a URL off the main thread, then shows it and reports completion on the
 * main thread, also when the load fails.
 */
public class SmartImageTask implements Runnable {

    public interface OnCompleteListener {
        void onComplete();
    }

    private SmartImageView imageView;
    private String url;
    private OnCompleteListener onCompleteListener;

    public SmartImageTask(SmartImageView imageView, String url, OnCompleteListener onCompleteListener) {
        this.imageView = imageView;
        this.url = url;
        this.onCompleteListener = onCompleteListener;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream inputStream = connection.getInputStream();
            // decodeStream returns null for data that is not an image, and this is handled like a
            // failed load.
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Bitmap loadedBitmap = bitmap;
        // Views may only be changed on the main thread, so the result is posted there instead of
        // being set from the worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loadedBitmap != null) {
                    imageView.setImageBitmap(loadedBitmap);
                }
                if (onCompleteListener != null) {
                    onCompleteListener.onComplete();
                }
            }
        });
    }
}
