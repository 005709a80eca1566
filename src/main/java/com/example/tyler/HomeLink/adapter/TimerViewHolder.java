/*
 * Keeps one timer row's views so TimerListAdapter finds them once and reuses them on recycled
 * rows.
 */
package com.example.tyler.HomeLink.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class TimerViewHolder {
    public TextView descriptionView;
    public TextView timerIdView;
    public TextView detailView;
    public ImageView switchView;
    public LinearLayout textLayout;
}
