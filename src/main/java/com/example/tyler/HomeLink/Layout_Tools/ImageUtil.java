package com.example.tyler.HomeLink.Layout_Tools;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Bitmap helpers for device photos and icons.
 */
public final class ImageUtil {

    /** A circle of size x size px holding the centre square of src, scaled to fit. */
    public static Bitmap roundBitmap(Bitmap src, int size) {
        Bitmap square = scaleBitmap(src, size);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    /** src scaled so that its longer side is size px, keeping its aspect ratio. */
    public static Bitmap resizeBitmap(Bitmap src, int size) {
        float scale = (float) size / Math.max(src.getWidth(), src.getHeight());
        int w = Math.max(1, Math.round(src.getWidth() * scale));
        int h = Math.max(1, Math.round(src.getHeight() * scale));
        return Bitmap.createScaledBitmap(src, w, h, true);
    }

    /** The centre square of src, scaled to size x size px. */
    public static Bitmap scaleBitmap(Bitmap src, int size) {
        int side = Math.min(src.getWidth(), src.getHeight());
        Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, size, size, true);
    }
}
