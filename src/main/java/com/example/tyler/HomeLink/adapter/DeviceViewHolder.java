/*
 * Caches the views of one device row; DeviceListAdapter.getView fills it and stores it as the row
 * view's tag.
 */
package com.example.tyler.HomeLink.adapter;

import android.support.v7.widget.AppCompatRadioButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class DeviceViewHolder {
    public LinearLayout deviceLayout;
    public ImageView logo;
    public ImageView lowBattery;
    public TextView titleView;
    public ImageView alarmIcon;
    public AppCompatRadioButton checkBox;
    public ImageView dragHandle;
    public ImageView triggerBackground;
}
