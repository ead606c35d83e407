/*
 * Fits a bitmap inside a maxSize square on white, keeping its aspect ratio, so a non-null input
 * always yields a maxSize by maxSize result.
 */
package com.daldara.sdk.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

public class ImageResizer {
    public static Bitmap resizeAndCenterCropImage(Bitmap original, int maxSize) {
        if (original == null) return null;

        int width = original.getWidth();
        int height = original.getHeight();
        float ratio = (float) height / width;

        int scaledWidth, scaledHeight;
        // Scales to full width first. For example, 500x250 at maxSize 250 gives a ratio of 0.5 and
        // a size of 250x125. 200x400 gives a ratio of 2, so the height of 500 is too big and the
        // size becomes 125x250.
        scaledHeight = Math.round(maxSize * ratio);
        scaledWidth = maxSize;
        if (scaledHeight > maxSize) {
            scaledHeight = maxSize;
            scaledWidth = Math.round(maxSize / ratio);
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight, true);

        Bitmap croppedBitmap = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(croppedBitmap);
        canvas.drawColor(Color.WHITE); 
        // Centres the image, so 250x125 is drawn at y=62.5 with white bands above and below.
        canvas.drawBitmap(scaledBitmap, (maxSize - scaledWidth) / 2f, (maxSize - scaledHeight) / 2f, null);

        return croppedBitmap;
    }
}
