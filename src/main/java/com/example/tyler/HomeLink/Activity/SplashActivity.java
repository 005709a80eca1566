/*
 * Shows the splash layout with a fade-in and, once the fade's duration has passed, either asks for
 * storage-read and camera permissions on Android 6.0 and later or goes straight to the login
 * screen. The permission answer arrives in onRequestPermissionsResult, which opens login only when
 * both are granted and otherwise shows a toast and closes. Both outcomes finish this activity.
 */
package com.example.tyler.HomeLink.Activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import hk.com.hundredpercent.HomeLink.R;

public class SplashActivity extends AppCompatActivity
{
    Animation fadeAnimation;
    RelativeLayout mainLayout;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so classes in secondary dex files
        // can load on platforms without native multidex support.
        MultiDex.install(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mainLayout = (RelativeLayout) findViewById(R.id.splash_main_layout);
        // The Handler posts to this thread's looper, the main thread here, and the delay equals
        // the fade duration, so the runnable fires as the fade-in ends.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mainLayout.clearAnimation();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // Request code 1 must match the case handled in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(
                            SplashActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            1);
                }
                else
                {
                    navigateToLogin();
                }
            }
        }, fadeAnimation.getDuration());
        // Made visible right as the fade starts, so the layout comes in through the animation.
        mainLayout.setVisibility(View.VISIBLE);
        mainLayout.startAnimation(fadeAnimation);
    }

    final void navigateToLogin()
    {
        Intent intent = new Intent();
        intent.setClass(SplashActivity.this, LoginActivity.class);
        startActivity(intent);

        // Finishing removes the splash screen from the back stack, so Back from login does not
        // return here.
        finish();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case 1:
            {
                // An empty result array, which Android delivers when the request is interrupted,
                // falls to the denied branch.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                        (grantResults[1] == PackageManager.PERMISSION_GRANTED))
                {
                    //-- go to login page
                    navigateToLogin();
                }
                else
                {
                    //-- permission denied warning
                    Toast.makeText(this,
                            "Permission denied.",
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }
}
