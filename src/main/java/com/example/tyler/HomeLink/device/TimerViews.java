package com.example.tyler.HomeLink.device;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.tyler.HomeLink.Layout_Tools.TimePicker;

/**
 * Holds the view references for a TimerFragment. Every field starts null except buttons, which the
 * constructor creates.
 */
final class TimerViews {
    public ImageView backButton;
    ImageButton prevButton;
    ImageButton nextButton;
    public Button confirmButton;
    public Button cancelButton;
    Button[] buttons;

    public FrameLayout frame;
    public RelativeLayout topBar;

    public LinearLayout timerRow;
    public LinearLayout pairingRow;
    public LinearLayout editRow;
    public LinearLayout shareRow;
    public LinearLayout deleteRow;

    public TextView nameText;
    public TextView valueText;

    public Button resetButton;
    public Button applyButton;
    public TextView startText;
    public TextView endText;

    public TextView repeatText;
    public TextView dayText;
    public TextView statusText;
    public TextView modeText;
    public TextView hintText;
    public TextView infoText;
    public TextView timeText;
    public TextView summaryText;
    public ImageView iconView;

    public TimePicker timePicker;

    final TimerFragment owner;
    private TimerViews(final TimerFragment owner) {
        super();

        this.owner = owner;

        // Seven slots, all null until something fills them.
        buttons = new Button[7];
    }

    /**
     * Package-visible entry point. The byte argument is ignored, and it only delegates to the
     * private constructor.
     */
    TimerViews(final TimerFragment owner, byte ignored) {
        this(owner);
    }
}
