/*
 * Holds the views of one socket list row, so SocketListAdapter looks them up once per inflation
 * and reads them back from the row's tag.
 */
package com.example.tyler.HomeLink.adapter;

import android.support.v7.widget.AppCompatRadioButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class SocketViewHolder {
    public ImageView logoView;
    public ImageView dragHandleView;
    public ImageView alarmView;
    public ImageView lostView;
    public ImageView lowBatteryView;
    public TextView titleView;
    public AppCompatRadioButton checkBox;
    public RelativeLayout buttonLayout;
}
