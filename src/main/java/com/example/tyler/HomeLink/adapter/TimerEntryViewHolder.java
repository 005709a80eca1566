/*
 * Caches a timer row's three labels and switch icon for reuse.
 */
package com.example.tyler.HomeLink.adapter;

import android.widget.ImageView;
import android.widget.TextView;

final class TimerEntryViewHolder {
  public TextView timerIdLabel, detailLabel, descriptionLabel;
  public ImageView switchIcon;
}
