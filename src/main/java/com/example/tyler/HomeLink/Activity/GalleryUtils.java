/*
 * Opens the gallery picker as soon as it is created and returns the chosen image's file path to
 * its caller. A pick with data gives RESULT_OK with the path in the "picturePath" extra. Backing
 * out, empty data, or an exception during the lookup gives RESULT_CANCELED, and the activity
 * finishes in each of these cases.
 */
package com.example.tyler.HomeLink.Activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

/**
 * GalleryUtils
 * Allow user to select a photo from the gallery application
 *
 */
public class GalleryUtils extends Activity {
    File photoFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Request code 100 is matched in onActivityResult. If the launch throws, the activity
            // finishes without setting a result, so the caller gets the default canceled result.
            startActivityForResult(galleryIntent, 100);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    try {
                        Uri selectedImage = data.getData();
                        // The MediaStore DATA column maps the picked content URI to a filesystem
                        // path.
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        // Only the first row is read; a single URI identifies one image.
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);
                        cursor.close();

                        Intent intent = new Intent();
                        intent.putExtra("picturePath", picturePath);
                        this.setResult(RESULT_OK, intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.setResult(RESULT_CANCELED, new Intent());
                        finish();
                    }
                } else {

                    this.setResult(RESULT_CANCELED, new Intent());
                    finish();
                }
                break;
        }
    }

}
