/*
 * Shrinks a bitmap to fit a maximum side length, replacing the original when it makes a new one.
 */
package com.fl.saas.common.util;

import android.graphics.Bitmap;

public class ImageUtils {

    /**
     * Scales the bitmap down, keeping its aspect ratio, so that neither side exceeds maxSize.
     * A smaller bitmap comes back as it is; null gives null.
     */
    public static Bitmap scaleBitmapMaxSize(Bitmap bitmap, int maxSize) {
        // A maxSize of 0 or less means no limit.
        if (bitmap == null || maxSize <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        if (longest <= maxSize) {
            return bitmap;
        }
        // For 2000×1000 with maxSize 500, the scale is 0.25, which gives 500×250.
        float scale = (float) maxSize / longest;
        // The floor of 1 stops a very thin side from rounding to 0: 1000×1 with maxSize 100 gives
        // 100×1.
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        // The original is recycled once a new bitmap exists, so callers must use only the returned
        // bitmap afterwards.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
