/*
 * Keeps view references for SharedDeviceActivity in package-visible fields for direct use by the
 * activity; construction only records the activity itself.
 */
package com.example.tyler.HomeLink.Activity;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * Holder for Device Sharing Activity
 * Contains ListView, ImageView, RelativeLayout
 */
final class SharedDeviceHolder {

    ListView listView;
    ImageView backButton;
    RelativeLayout relativeLayout;
    ImageView acceptAllButton;
    final SharedDeviceActivity activity;

    SharedDeviceHolder(SharedDeviceActivity activity) {
        this.activity = activity;
    }
}
