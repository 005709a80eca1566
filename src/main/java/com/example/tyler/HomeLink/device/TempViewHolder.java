/*
 * Holds the fragment's temperature labels, edit button and dual seek arc, which onCreateView fills
 * from the inflated layout.
 */
package com.example.tyler.HomeLink.device;

import android.widget.ImageButton;
import android.widget.TextView;

import com.example.tyler.HomeLink.Layout_Tools.DualSeekArc;

final class TempViewHolder {
    final TempSetFragment owner;
    public TextView tempText;
    public TextView lowerText;
    public TextView upperText;
    public DualSeekArc seekArc;
    public ImageButton editButton;

    TempViewHolder(TempSetFragment o) {
        owner = o;
    }
}
