/*
 * Fetches one image over HTTP on a background thread, decodes it into a Bitmap and, back on the
 * main thread, hands it with the message text, action and context saved at construction to
 * MyFirebaseMessageService.ShowImageNotification. Only the first URL passed to execute is read. A
 * failed connection or read is logged and yields a null bitmap, which is still passed on.
 */
package com.alnolia.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the image of a push message and shows the message with it.
 */
public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = "ImageDownloaderTask";

    private String mMessage;
    private String mAction;
    private Context mContext;

    public ImageDownloaderTask(String message, String action, Context context) {
        mMessage = message;
        mAction = action;
        mContext = context;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                // Runs after try-with-resources has closed the stream, and also when
                // getInputStream throws, so the connection is released on every path.
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, "image download failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        MyFirebaseMessageService.ShowImageNotification(bitmap, mMessage, mAction, mContext);
    }
}
