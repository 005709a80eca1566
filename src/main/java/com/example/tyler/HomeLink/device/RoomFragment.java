/*
 * Shows the room screen with a back button that opens the navigation drawer and a camera button
 * that offers a choice of image sources. getInstance hands out one shared fragment. A camera click
 * first asks for the camera permission when it is missing. It then shows the source dialog at
 * once, without waiting for the permission answer, and the chosen item drives a new PhotoPicker
 * bound to the activity.
 */
package com.example.tyler.HomeLink.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.tyler.HomeLink.Activity.MenuActivity;
import com.example.tyler.HomeLink.device2.PhotoPicker;

import hk.com.hundredpercent.HomeLink.R;

public final class RoomFragment extends Fragment
{
    private static RoomFragment instance = null;

    private String tag = "dslvTag";

    PhotoPicker imageChooser;

    /**
     * Creates the instance on the first call only. Later calls return the same object, so its
     * fields persist across uses.
     */
    public static RoomFragment getInstance()
    {
        // first time calling
        if(instance == null)
        {
            instance = new RoomFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_room, container, false);
        AppCompatImageButton mCameraBtn = (AppCompatImageButton) view.findViewById(R.id.cameraBtn);
        AppCompatImageButton backBtn = (AppCompatImageButton) view.findViewById(R.id.room_back);
        mCameraBtn.setOnClickListener(cameraClickListener);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer through MenuActivity's static drawerLayout, so that field must
                // already be set when this button is pressed.
                MenuActivity.drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        return view;
    }

    private View.OnClickListener cameraClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Request code passed to requestPermissions. The permission result is reported back
            // under this number.
            int MY_PERMISSIONS_REQUEST_CAMERA = 201;
            ContextCompat.checkSelfPermission(RoomFragment.this.getActivity(),
                    "android.permission.WRITE_CALENDAR");

            if(ContextCompat.checkSelfPermission(RoomFragment.this.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                Activity activity = RoomFragment.this.getActivity();
                // Requests the permission on API levels below 23, or when no rationale should be
                // shown. The SDK check comes first so that shouldShowRequestPermissionRationale,
                // added in API 23, is not called on older systems. When a rationale is due, no
                // request is made.
                if (Build.VERSION.SDK_INT < 23 || !activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(RoomFragment.this.getActivity(), new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                }
            }

            // The order of these items fixes the which values in the click handler: 0 is album, 1
            // is camera and 2 is default icons.
            final CharSequence[] items = {
                    getString(R.string.deviceDetail_changeImage_album),
                    getString(R.string.deviceDetail_changeImage_camera),
                    getString(R.string.deviceDetail_changeImage_defaultIcons)
            };

            new AlertDialog.Builder(RoomFragment.this.getActivity())
                    .setTitle(R.string.deviceDetail_changeImage_title)
                    .setIcon(android.R.drawable.btn_star)
                    .setItems(items, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // A new picker is built for every choice, including the default-icons
                            // item, which matches neither branch below.
                            imageChooser = new PhotoPicker(RoomFragment.this.getActivity());

                            // photo picker
                            if (which == 0)
                        {
                            imageChooser.pickImage();
                        }
                        // photo take
                        else if (which == 1)
                        {
                            imageChooser.captureImage();
                        }
                        }
                    })
                    .create()
                    .show();
        }
    };
}
