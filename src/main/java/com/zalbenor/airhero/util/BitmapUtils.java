package com.zalbenor.airhero.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

    /**
     * Converts a colored bitmap to grayscale bitmap
     * @param bitmapColor color bitmap
     * @return a modified bitmap which is converted from bitmapColor
     */
    public static Bitmap toGrayscale(Bitmap bitmapColor) {

        int width = bitmapColor.getWidth();
        int height = bitmapColor.getHeight();

        // RGB_565 keeps no alpha channel, so transparent pixels in the source come out opaque in
        // the result.
        Bitmap bitmapGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bitmapGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();

        //Remove color
        cm.setSaturation(0.0f);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);

        c.drawBitmap(bitmapColor, 0, 0, paint);
        return bitmapGrayscale;
    }
}
