package com.velvozo.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Animated GIF support: a downloader for the bytes and a view that plays them.
 */
public final class GifView {

    private GifView() {
    }

    /**
     * Downloads the bytes at params[0] off the main thread. The result is null when the URL is
     * empty or the download fails; callers override onPostExecute to take it.
     */
    public static class GifDataDownloader extends AsyncTask<String, Void, byte[]> {

        @Override
        protected byte[] doInBackground(String... params) {
            String gifUrl = params[0];
            if (gifUrl == null || gifUrl.length() < 1) {
                return null;
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(gifUrl).openConnection();
                conn.setDoInput(true);
                conn.connect();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Shows GIF bytes with the platform decoder: an animated drawable from ImageDecoder (API 28
     * and up), the first frame from BitmapFactory before that.
     */
    public static class GifImageView extends ImageView {

        /**
         * When true the view draws nothing until startAnimation(); otherwise setBytes already
         * shows the image, still.
         */
        public boolean hideUntilStart;
        private Drawable gifDrawable;

        public GifImageView(Context context) {
            super(context);
        }

        public void setBytes(byte[] bytes) {
            gifDrawable = decode(bytes);
            if (!hideUntilStart) {
                setImageDrawable(gifDrawable);
            }
        }

        public void startAnimation() {
            setImageDrawable(gifDrawable);
            if (gifDrawable instanceof Animatable) {
                ((Animatable) gifDrawable).start();
            }
        }

        private Drawable decode(byte[] bytes) {
            // A failed download leaves nothing to show.
            if (bytes == null) {
                return null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    return ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return bitmap == null ? null : new BitmapDrawable(getResources(), bitmap);
        }
    }
}
