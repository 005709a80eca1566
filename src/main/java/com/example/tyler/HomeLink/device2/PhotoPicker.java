/*
 * Launches the gallery picker, the system crop activity and the camera with request codes 1, 3 and
 * 0, so the host Activity's onActivityResult can tell the results apart. Crop and capture each
 * name a timestamped JPEG under PHOTO_DIR and store it in currentPhotoPath, photoFile and cropUri,
 * and capture also in cameraUri; callers read those fields once the result arrives. If external
 * storage is not mounted, both still start their activity, but with a null output URI.
 */
package com.example.tyler.HomeLink.device2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.example.tyler.HomeLink.common.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PhotoPicker {

    private Activity activity;
    public File photoFile;
    /**
     * Set only by captureImage; it keeps its value until the next capture.
     */
    public Uri cameraUri;
    private Uri cropUri;
    /**
     * Overwritten by each crop or capture on mounted storage; otherwise the previous value
     * remains.
     */
    public String currentPhotoPath;
    /**
     * Evaluated once, at class load, from the external storage root.
     */
    public static final String PHOTO_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HomeLink/Pic/";


    public PhotoPicker(Activity mActivity)
    {
        this.activity = mActivity;
    }

    public final void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "Choose picture"),
                1);
    }

    public final void cropImage(Uri sourceFilePath) {
        Uri outPutUri = null;
        sourceFilePath.toString();
        // Without mounted storage, outPutUri stays null and the fields keep their earlier values,
        // yet the crop activity is still started.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File theDir = new File(PHOTO_DIR);
            if (!theDir.exists()) {
                theDir.mkdirs();
            }
            // Names have one-second resolution, so two calls in the same second reuse the same
            // file name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = new Date();
            String filename = sdf.format(date);

            String url = Uri.decode(sourceFilePath.toString());
            String sdcardPrefix = "file:///sdcard" + File.separator;
            String mntSdcardPrefix = "file:///mnt/sdcard" + File.separator;
            // Map file:// URIs on the SD card to a local path, otherwise null
            String localPath;
            if (url.startsWith(sdcardPrefix)) {
                localPath = Environment.getExternalStorageDirectory().getPath()
                        + File.separator
                        + url.substring(sdcardPrefix.length());
            } else if (url.startsWith(mntSdcardPrefix)) {
                localPath = Environment.getExternalStorageDirectory().getPath()
                        + File.separator
                        + url.substring(mntSdcardPrefix.length());
            } else {
                localPath = null;
            }
            if (FileUtils.isExternalStorageFile(localPath)) {
                Cursor filecursor = activity.managedQuery(sourceFilePath,
                        new String[]{MediaStore.MediaColumns.DATA}, null, null,
                        null);
                if (filecursor != null) {
                    int column_index = filecursor
                            .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    if (filecursor.getCount() > 0 && filecursor.moveToFirst()) {
                        filecursor.getString(column_index);
                    }
                }
            }

            // The final name is "osc_crop_" plus the timestamp plus ".jpg", inside PHOTO_DIR.
            filename = "osc_crop_" + filename + ".jpg";

            currentPhotoPath = PHOTO_DIR + filename;
            photoFile = new File(currentPhotoPath);
            new StringBuilder("output path: ").append(currentPhotoPath);

            cropUri = Uri.fromFile(photoFile);
            outPutUri = cropUri;

        }
        // Asks for a square 1:1 crop scaled to 200 by 200 pixels and written as JPEG to outPutUri,
        // returned under request code 3.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(sourceFilePath, "image/*");
        intent.putExtra("output", outPutUri);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, 3);
    }


    public final void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        SimpleDateFormat sdf = null;
        String filename = null;
        Date date = null;
        Uri outputUri;

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File theDir = new File(PHOTO_DIR);

            if (!theDir.exists()) {
                theDir.mkdirs();
            }

            sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            date = new Date();
            filename = sdf.format(date);

            // Camera files use the prefix "osc_camera_", so they never share a name with crop
            // files made in the same second.
            filename = "osc_camera_" + filename + ".jpg";
            currentPhotoPath = PHOTO_DIR + filename;

            new StringBuilder("getCameraTempFile: ").append(currentPhotoPath);
            photoFile = new File(currentPhotoPath);

            cropUri = Uri.fromFile(photoFile);
            cameraUri = cropUri;
            outputUri = cropUri;
        } else {
            // The camera is launched anyway with a null EXTRA_OUTPUT; currentPhotoPath and the URI
            // fields keep their previous values.
            Toast.makeText(activity,
                    "Cannot save photo , please check the external SD card.",
                    Toast.LENGTH_SHORT).show();
            outputUri = null;
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivityForResult(intent, 0);

    }
}
