package com.velvozo.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's bundled images, read from PNG files beside this class on the class path.
 */
public class AdImage {

    /**
     * The pointer that bobs under the floating sticker.
     */
    public static Bitmap up() {
        return load("up.png");
    }

    /**
     * The close button.
     */
    public static Bitmap dialogClose() {
        return load("dialog_close.png");
    }

    /**
     * The ad network's logo, shown when an item has no icon of its own.
     */
    public static Bitmap mfLogo() {
        return load("mf_logo.png");
    }

    private static Bitmap load(String name) {
        InputStream is = AdImage.class.getResourceAsStream(name);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
