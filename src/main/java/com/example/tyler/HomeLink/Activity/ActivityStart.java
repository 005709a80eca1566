/*
 * Shows a full-screen splash image stretched to the display, fades the whole layout in over two
 * seconds, then moves on to the login screen. On API 23 and above, the end of the fade asks for
 * storage-read and camera permissions under request code 1. The login screen then opens only if
 * both are granted; a denial shows a toast and closes the splash. Below API 23 the login screen
 * opens as soon as the fade ends. Either way goToLogin finishes this activity, so Back does not
 * return to the splash.
 */
package com.example.tyler.HomeLink.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.tyler.HomeLink.device2.LocaleManager;

import hk.com.hundredpercent.HomeLink.R;

public class ActivityStart extends Activity{

    /**
     * Holds this activity so the anonymous animation listener can pass it to goToLogin.
     */
    Context activityContext = this;
    View rootView;

    /**
     * Finishing right after starting LoginActivity drops the splash from the back stack.
     */
    final void goToLogin(Context context) {
            Intent intent = new Intent(context, LoginActivity.class);
            startActivity(intent);
            finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = View.inflate(this, R.layout.activity_activity_start, null);

        // Title removal must be requested before setContentView; requesting it afterwards throws.
        this.requestWindowFeature(this.getWindow().FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(rootView);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Screen size in pixels, e.g. 1080×1920, so the splash bitmap can be scaled to fill it
        // exactly.
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int sw = displaymetrics.widthPixels;
        int sh = displaymetrics.heightPixels;

        Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_screen);
        // Scales to the exact screen size without keeping the aspect ratio; false selects
        // unfiltered (nearest-neighbour) scaling.
        Bitmap backgroundBitmapResized = Bitmap.createScaledBitmap(backgroundBitmap, sw, sh, false);

        ImageView loading_background = (ImageView) findViewById(R.id.loading_background);
        loading_background.setImageBitmap(backgroundBitmapResized);

        // Fades from 30% to full opacity over 2000 ms.
        AlphaAnimation alpha = new AlphaAnimation(0.3F, 1.0F);
        alpha.setDuration(2000);
        rootView.startAnimation(alpha);
        // The listener is attached after startAnimation, but the fade runs over later frames, so
        // onAnimationEnd still fires.
        alpha.setAnimationListener(new Animation.AnimationListener() {
            public final void onAnimationEnd(Animation animation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Request code 1 is the one case handled in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(ActivityStart.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.CAMERA"}, 1);
                } else {
                    goToLogin(activityContext);
                }
            }

            public final void onAnimationRepeat(Animation animation) {
            }

            public final void onAnimationStart(Animation animation) {
            }
        });

        LocaleManager.applyLocale(this);
    }

    /**
     * Results follow the order of the request array: index 0 is storage and index 1 is camera, and
     * both must be granted. Any other request code is ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    goToLogin(activityContext);
                } else {
                    // Any denial ends the app flow here; the user has to relaunch to be asked
                    // again.
                    Toast.makeText(this, "Permission denied.", Toast.LENGTH_SHORT).show();
                    this.finish();
                }
                break;
            default:
                break;
        }
        return;
    }
}
