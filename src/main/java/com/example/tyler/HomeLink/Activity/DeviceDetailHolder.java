/*
 * Bundles the view references used by DeviceDetailActivity so they are looked up once and then
 * read as plain fields; construction only links the owning activity, so every view field starts
 * null until assigned.
 */
package com.example.tyler.HomeLink.Activity;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class DeviceDetailHolder {
    LinearLayout container;
    ImageButton button1;
    ImageView photoImage;
    TextView nameLabel;
    ImageButton topButton;
    ImageView typeImage;
    TextView idLabel;

    ImageButton bottomButton;
    ImageView lostTag;
    ImageButton offAlarmButton;
    ImageButton backBtn;
    final DeviceDetailActivity activity;

    DeviceDetailHolder(DeviceDetailActivity activity) {
        this.activity = activity;
    }

}
