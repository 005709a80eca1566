/*
 * Loads an image file and resizes it to exactly 200 by 200 pixels. decodeFile returns null when
 * the file is missing or decoding runs out of memory, and loadScaledBitmap then returns null too.
 */
package com.example.tyler.HomeLink.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class BitmapUtils
{
    public static Bitmap loadScaledBitmap(String name)
    {
        Bitmap scaled = null;
        Bitmap rawValue = decodeFile(name);
        if (rawValue != null)
        {
            int w = rawValue.getWidth();
            int h = rawValue.getHeight();
            Matrix matrix = new Matrix();
            // Each axis gets its own factor, so the aspect ratio is not kept: a 400x100 image gets
            // 0.5 and 2.0 and ends at 200x200.
            float scaleWidth = (200.0F / w);
            float scaleHeight = (200.0F / h);
            matrix.postScale(scaleWidth, scaleHeight);
            scaled = Bitmap.createBitmap(rawValue, 0, 0, w, h, matrix, true);
        }
        return scaled;
    }

    private static Bitmap decodeFile(String filename) {
        Bitmap b = null;
        FileInputStream fileInputStream = null;
        try {
            File file = new File(filename);
            fileInputStream = new FileInputStream (file);
            b = BitmapFactory.decodeStream(fileInputStream, null, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e){
            e.printStackTrace();
        } finally {
            try {
                // If opening failed, the stream is null; the resulting exception is absorbed by
                // the catch below.
                fileInputStream.close();
            } catch (Exception ignored) { }
        }
        return b;
    }
}
