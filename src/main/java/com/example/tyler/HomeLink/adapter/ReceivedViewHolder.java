package com.example.tyler.HomeLink.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the id text and the two buttons of one shared-device row.
 */
final class ReceivedViewHolder {
    TextView idView;
    ImageView rejectButton;
    ImageView acceptButton;
}
