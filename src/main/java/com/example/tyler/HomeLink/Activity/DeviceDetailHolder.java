package com.example.tyler.HomeLink.Activity;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * View holder for a device detail entry. This class only stores the views and the owning activity.
 */
final class DeviceDetailHolder {
    LinearLayout container;
    ImageButton button1;
    ImageView image1;
    TextView label1;;
    ImageButton button2;
    ImageView image2;
    TextView label2;

    ImageButton button3;
    ImageView image3;
    TextView label3;
    ImageButton button4;
    TextView label4;
    TextView label5;
    TextView label6;
    ImageButton backBtn;
    final DeviceDetailActivity activity;

    DeviceDetailHolder(DeviceDetailActivity activity) {
        this.activity = activity;
    }

}
