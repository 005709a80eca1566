/*
 * Holds the view references of LightSeekerActivity, among them a SeekBar and a SeekArc, so the
 * activity can look each up once and reuse it. Only the activity link and a four-slot button array
 * are created at construction.
 */
package com.example.tyler.HomeLink.Activity;

import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.tyler.HomeLink.Layout_Tools.SeekArc;

public final class LightSeekerHolder {
    SeekBar seekBar;

    TextView idText;
    TextView nameText;
    ImageButton[] buttons;

    RelativeLayout seekBarLayout;
    RelativeLayout topView;
    ImageView powerButton;
    ImageView backButton;
    LinearLayout mainLayout;
    LinearLayout buttonLayout;
    FrameLayout frameLayout;

    SeekArc seekArc;

    final LightSeekerActivity activity;
    public LightSeekerHolder(LightSeekerActivity activity)
    {
        this.activity = activity;
        // Four null slots; indexes 0 to 3 are valid and each slot must be filled before use.
        this.buttons = new ImageButton[4];
    }


}
