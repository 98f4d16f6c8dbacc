package com.welvavex.mobile.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welvavex.mobile.ui.ImageWrapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * ImageWrapper implementation for Android devices, over a Bitmap.
 */
public class AndroidImageWrapper implements ImageWrapper {

    private Bitmap image;

    /**
     * Wraps a bitmap.
     */
    public AndroidImageWrapper(Bitmap image) {
        this.image = image;
    }

    /**
     * Decodes an image (PNG, JPEG, GIF...) from a stream.
     * 
     * @throws IOException if the stream holds no image that can be decoded
     */
    public AndroidImageWrapper(InputStream is) throws IOException {
        image = BitmapFactory.decodeStream(is);
        if (image == null) {
            throw new IOException("Image could not be decoded");
        }
    }

    /**
     * @return the wrapped bitmap
     */
    public Bitmap getImage() {
        return image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void getRGB(int[] argb, int offset, int scanlength, int x, int y,
            int width, int height) {
        image.getPixels(argb, offset, scanlength, x, y, width, height);
    }
}
