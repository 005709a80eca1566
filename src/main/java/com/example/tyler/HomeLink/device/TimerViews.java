/*
 * Holds references to the widgets of a TimerFragment screen: start and end time displays with
 * their rows and clear buttons, period buttons, apply and reset actions, and a time picker. Only
 * the owner and the button array are set here; every other field starts null.
 */
package com.example.tyler.HomeLink.device;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.tyler.HomeLink.Layout_Tools.TimePicker;

final class TimerViews {
    public ImageView backButton;
    ImageButton startClearButton;
    ImageButton endClearButton;
    public Button amButton;
    public Button pmButton;
    Button[] buttons;

    public FrameLayout frame;
    public RelativeLayout topBar;

    public LinearLayout timerRow;
    public LinearLayout startRow;
    public LinearLayout endRow;
    public LinearLayout startClockRow;
    public LinearLayout endClockRow;

    public TextView startHourText;
    public TextView startMinuteText;

    public Button resetButton;
    public Button applyButton;
    public TextView endHourText;
    public TextView endMinuteText;

    public TextView startTimeText;
    public TextView endTimeText;
    public TextView fromLabel;
    public TextView toLabel;
    public TextView startColon;
    public TextView endColon;
    public TextView startPeriodText;
    public TextView endPeriodText;
    public ImageView iconView;

    public TimePicker timePicker;

    final TimerFragment owner;
    TimerViews(final TimerFragment owner) {

        this.owner = owner;

        // Created with seven slots, each null until a button is stored in it.
        buttons = new Button[7];
    }
}
