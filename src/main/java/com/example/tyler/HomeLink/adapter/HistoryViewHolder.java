/*
 * Caches the three text views of one history row.
 */
package com.example.tyler.HomeLink.adapter;

import android.widget.TextView;

final class HistoryViewHolder {
    TextView numberView;
    TextView statusView;
    TextView dateView;
}
