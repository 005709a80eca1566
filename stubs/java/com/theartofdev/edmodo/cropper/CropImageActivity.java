// Stand-in for the crop screen of the image cropper library com.theartofdev.edmodo:android-image-cropper
// (not served by any reachable registry). It shows the centre crop of the source image at the requested
// aspect ratio; "Crop" writes that crop, scaled to the requested size, to a JPEG file and returns it as
// CropImage.ActivityResult under CROP_IMAGE_EXTRA_RESULT; "Cancel" or Back returns RESULT_CANCELED.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Bundle options = getIntent().getBundleExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        if (options == null)
            options = new Bundle();
        Bitmap bitmap = null;
        try {
            InputStream in = "file".equals(source.getScheme())
                    ? new java.io.FileInputStream(source.getPath())
                    : getContentResolver().openInputStream(source);
            // Decoded as stored, without turning the image by its EXIF orientation as the library
            // does.
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A source that cannot be decoded ends with RESULT_CANCELED and no data; the library
        // returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error in the result instead.
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropped = crop(bitmap, options);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView preview = new ImageView(this);
        preview.setImageBitmap(cropped);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
        layout.addView(cropButton);
        Button cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancelButton);
        setContentView(layout);
    }

    /** The largest centred region of the aspect ratio, then scaled to the requested size. */
    static Bitmap crop(Bitmap src, Bundle options) {
        int ax = options.getInt("aspectRatioX", 1);
        int ay = options.getInt("aspectRatioY", 1);
        int w = src.getWidth();
        int h = src.getHeight();
        if (options.getBoolean("fixAspectRatio", false)) {
            if ((long) w * ay > (long) h * ax)
                w = h * ax / ay;
            else
                h = w * ay / ax;
        }
        Bitmap result = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
        int reqW = options.getInt("outputRequestWidth", 0);
        int reqH = options.getInt("outputRequestHeight", 0);
        if (CropImageView.RequestSizeOptions.RESIZE_INSIDE.name().equals(options.getString("outputRequestSizeOptions"))
                && reqW > 0 && reqH > 0 && (w > reqW || h > reqH)) {
            float scale = Math.min((float) reqW / w, (float) reqH / h);
            result = Bitmap.createScaledBitmap(result, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        }
        return result;
    }

    private void saveAndFinish() {
        try {
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            OutputStream out = new FileOutputStream(file);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            Intent data = new Intent();
            data.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(Uri.fromFile(file)));
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            e.printStackTrace();
            // The library reports a failed save with its error result code and the exception, not
            // as a cancel.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
