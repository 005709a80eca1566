// Stand-in for the image cropper library com.theartofdev.edmodo:android-image-cropper (not served
// by any reachable registry): the members the app calls, with the library's intents, request
// codes and extras. The crop itself is done by CropImageActivity.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class CropImage {

    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    public static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    /** A chooser of the camera apps and the gallery apps; the picked image comes back in onActivityResult. */
    public static Intent getPickImageChooserIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<Intent> allIntents = new ArrayList<>();

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getCaptureImageOutputUri(context));
        allIntents.addAll(intentsFor(packageManager, captureIntent));

        List<Intent> galleryIntents = intentsFor(packageManager, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        if (galleryIntents.isEmpty())
            galleryIntents = intentsFor(packageManager, new Intent(Intent.ACTION_PICK).setType("image/*"));
        allIntents.addAll(galleryIntents);

        Intent target;
        if (allIntents.isEmpty()) {
            target = new Intent();
        } else {
            target = allIntents.remove(allIntents.size() - 1);
        }
        // The chooser title is fixed English text here; the library takes it from a string
        // resource, so it follows the device language.
        Intent chooserIntent = Intent.createChooser(target, "Select source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));
        return chooserIntent;
    }

    private static List<Intent> intentsFor(PackageManager packageManager, Intent intent) {
        List<Intent> intents = new ArrayList<>();
        for (ResolveInfo res : packageManager.queryIntentActivities(intent, 0)) {
            Intent i = new Intent(intent);
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            i.setPackage(res.activityInfo.packageName);
            intents.add(i);
        }
        return intents;
    }

    /** Where the camera app is asked to write its picture. */
    public static Uri getCaptureImageOutputUri(Context context) {
        // With no external cache this stub falls back to the internal cache dir, while the library
        // returns a null uri in that case.
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return Uri.fromFile(new File(dir, "pickImageResult.jpeg"));
    }

    /** True when the image can only be read with READ_EXTERNAL_STORAGE, which is not granted. */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return false;
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            if (stream != null)
                stream.close();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private int requestWidth;
        private int requestHeight;
        private CropImageView.RequestSizeOptions sizeOptions = CropImageView.RequestSizeOptions.NONE;
        private int aspectRatioX = 1;
        private int aspectRatioY = 1;
        private boolean fixAspectRatio;

        private ActivityBuilder(Uri source) {
            if (source == null || source.equals(Uri.EMPTY))
                throw new IllegalArgumentException("Uri must be non null or empty");
            this.source = source;
        }

        public ActivityBuilder setRequestedSize(int width, int height, CropImageView.RequestSizeOptions options) {
            requestWidth = width;
            requestHeight = height;
            sizeOptions = options;
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            aspectRatioX = x;
            aspectRatioY = y;
            fixAspectRatio = true;
            return this;
        }

        /** Starts CropImageActivity for the result CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Activity activity) {
            // No option is checked before starting, whereas the library validates them here and
            // throws IllegalArgumentException, for example on an aspect ratio value of 0 or less.
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, source);
            // The options travel as a plain Bundle that only this package's CropImageActivity
            // reads, not as the library's CropImageOptions parcelable.
            android.os.Bundle options = new android.os.Bundle();
            options.putInt("outputRequestWidth", requestWidth);
            options.putInt("outputRequestHeight", requestHeight);
            options.putString("outputRequestSizeOptions", sizeOptions.name());
            options.putInt("aspectRatioX", aspectRatioX);
            options.putInt("aspectRatioY", aspectRatioY);
            options.putBoolean("fixAspectRatio", fixAspectRatio);
            intent.putExtra(CROP_IMAGE_EXTRA_OPTIONS, options);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /** The crop result, put in the result intent under CROP_IMAGE_EXTRA_RESULT. */
    public static final class ActivityResult implements Parcelable {
        private final Uri uri;

        public ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The file the cropped image was written to. */
        public Uri getUri() {
            return uri;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(uri, flags);
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                return new ActivityResult((Uri) in.readParcelable(Uri.class.getClassLoader()));
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };
    }
}
