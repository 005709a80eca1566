/*
 * Shows an editor for one timer slot of a device: a start time and an end time set on a circular
 * TimePicker, plus seven repeat-day toggles, saved back into the device's entry. onCreateView
 * picks the slot from the SubID and DEVICEID arguments according to device type, wires every
 * control and decodes the slot's flags into repeatDays. After the first layout, loadTimes fills
 * the hour and minute strings, the labels and the picker. The shared fields startSelected and
 * hourMode decide which of the four fields (start hour, start minute, end hour, end minute) the
 * picker and the AM/PM buttons act on. The OK button first swaps the clock for the repeat-day row,
 * and only on a second press writes times and flags and pops the back stack.
 */
package com.example.tyler.HomeLink.device;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.example.tyler.HomeLink.Activity.DeviceDetailActivity;
import com.example.tyler.HomeLink.Activity.LightSeekerActivity;
import com.example.tyler.HomeLink.Layout_Tools.SeekArcListener;
import com.example.tyler.HomeLink.Layout_Tools.TimePicker;
import com.example.tyler.HomeLink.device2.AlertEntry;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.device2.LightDevice;
import com.example.tyler.HomeLink.device2.SocketDevice;
import com.example.tyler.HomeLink.device2.TimerEntry;

import jp.wasabeef.blurry.Blurry;

import hk.com.hundredpercent.HomeLink.R;

import java.util.Arrays;

/**
 * Editor state lives in fields so that the many listeners and helpers can share it between
 * callbacks. Times are kept as strings in 24-hour form, with "--" marking a cleared part. The view
 * references all live in the views holder.
 */
public final class TimerFragment extends Fragment{

    private Context activityContext;

    Device device;
    /**
     * Only one of the two slots is filled, chosen by device type in onCreateView. Sensors and
     * sockets use the AlertEntry, and lights use the TimerEntry.
     */
    AlertEntry sensorTimerSlot;
    TimerEntry lightTimerSlot;
    /**
     * Indexed by bit position in the stored flags byte. Index 0 is Sunday and indexes 1 to 6 are
     * Monday to Saturday, as the day-button handler maps them.
     */
    boolean[] repeatDays = {false, false, false, false, false, false, false};

    TimerViews views;

    private boolean pendingEdit = false;
    /**
     * False while the clock is shown. It becomes true after the first OK press, when the
     * repeat-day row replaces the clock. Both OK and Cancel branch on it.
     */
    boolean inEditMode = false;

    /**
     * Hours hold two digits in 24-hour form ("00" to "23") and minutes "00" to "59"; either may be
     * "--" after clearing. They stay null until loadTimes runs on the first layout, and the field
     * and row handlers call equals on them.
     */
    String startHour, startMinute;
    String endHour, endMinute;
    /**
     * True means AM. loadTimes sets these from the stored hour and the AM/PM buttons change them;
     * refreshTimeText adds 12 to the picked hour when the period is PM.
     */
    boolean startAm = true;
    boolean endAm = true;
    /**
     * startSelected picks which time the picker edits, and hourMode picks hours or minutes within
     * it. Together they name one of the four fields that highlightField numbers 0 to 3. Both start
     * true, so editing begins at the start hour.
     */
    boolean startSelected = true;
    boolean hourMode = true;

    /**
     * The order matches views.buttons, so index 0 is Monday and index 6 is Sunday. Button i
     * therefore shows repeatDays[(i + 1) % 7]; for example, button 6 shows repeatDays[0].
     */
    private int[] dayButtonIds =  {R.id.Mon, R.id.Tue, R.id.Wed, R.id.Thu, R.id.Fri, R.id.Sat, R.id.Sun};
    private int[] timeFieldIds =  {R.id.start_hour, R.id.start_minute, R.id.end_hour, R.id.end_minute};

    public TimerFragment() {
        // Required empty public constructor
        this.activityContext = getActivity();
    }

    @Override
    public final void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // getArguments() must be non-null here, because onCreate, onCreateView, onDestroy and
        // onDetach all read from it.
        super.onCreate(savedInstanceState);
        // Paired with onDetach, which turns refreshing back off. The light screen has no polling.
        if (!"light".equals(getArguments().getString("activity")))
            DeviceDetailActivity.instance.setRefreshing(true);
    }

    /**
     * Builds the whole screen in one pass: it resolves the slot, stores every view in the holder,
     * attaches the listeners, decodes the repeat flags and styles the day buttons. The time text
     * is not filled here; that waits for the first global layout, which calls loadTimes.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   final ViewGroup container,
                                   Bundle savedInstanceState) {
        // SubID arrives as a string and is parsed, so a non-numeric value throws
        // NumberFormatException. It is used as an index into the device's entry list.
        int subDeviceID = Integer.parseInt(getArguments().getString("SubID"));
        // The device must be found, because deviceType is read on the next line.
        device = DeviceManager.findDevice(getArguments().getString("DEVICEID"));
        // Sensors take the slot from alertEntries, sockets from the first sub-device's items and
        // lights from the first sub-device's timers, each indexed by SubID. If the list is null,
        // the slot is left null.
        switch (device.deviceType){
            case DeviceSensor:
                if (device.alertEntries != null) {
                    sensorTimerSlot = device.alertEntries.get(subDeviceID);
                }
                break;
            case DeviceSocket:
                if (((SocketDevice) device).subDevices != null) {
                    sensorTimerSlot = ((SocketDevice) device).subDevices.get(0).items.get(subDeviceID);
                }
                break;
            case DeviceLight:
                if (((LightDevice) device).subDevices != null) {
                    lightTimerSlot = ((LightDevice) device).subDevices.get(0).timers.get(subDeviceID);
                }
                break;
            // Any other device type gets a blank AlertEntry. For such types, the flag decoding
            // below leaves flags at 0 and loadTimes sets no strings.
            default:
                sensorTimerSlot = new AlertEntry();
                break;
        }

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_timer, container, false);
        // The holder keeps every view reference so that the listeners and helper methods can reach
        // them after this method returns.
        views = new TimerViews(this);
        views.frame = (FrameLayout)v.findViewById(R.id.background);
        views.topBar = (RelativeLayout)v.findViewById(R.id.timepicker_bg);
        views.startClockRow = (LinearLayout)v.findViewById(R.id.top_view);
        views.endClockRow = (LinearLayout)v.findViewById(R.id.time_view);
        views.iconView = (ImageView) v.findViewById(R.id.Time_ImageView_bg);
        views.timePicker = (TimePicker) v.findViewById(R.id.time_picker);
        views.timerRow = (LinearLayout)v.findViewById(R.id.time_repeat_layout);
        views.startPeriodText = (TextView) v.findViewById(R.id.start_AMPM);
        views.endPeriodText = (TextView) v.findViewById(R.id.end_AMPM);
        views.fromLabel = (TextView) v.findViewById(R.id.timer_from_text);
        views.toLabel = (TextView) v.findViewById(R.id.timer_to_text);
        views.startColon = (TextView) v.findViewById(R.id.start_colon);
        views.endColon = (TextView) v.findViewById(R.id.end_colon);
        // The repeat-day row starts hidden. It appears only when the first OK press enters edit
        // mode.
        views.timerRow.setVisibility(View.GONE);
        // The picker's scale is used below to size the AM/PM buttons and the button text.
        // onViewCreated later replaces those sizes with sizes taken from the screen width.
        final float density = views.timePicker.getDensity();

        views.timePicker.setOnSeekArcChangeListener(new SeekArcListener() {
            @Override
            public final void onProgressChanged(boolean fromUser) {
                views.timePicker.refresh();
                if (fromUser) {
                    refreshTimeText(views.timePicker);
                }
                updateTimeLabels();
            }

            @Override
            public final void onStopTrackingTouch() {
                // Releasing the arc moves on to the next field in the order start hour, start
                // minute, end hour, end minute. updateSelection must follow so the picker mode and
                // the blinking row match the new field.
                toggleField();
                updateSelection();
                views.timePicker.refresh();
            }
        });
        views.startHourText = (TextView) v.findViewById(R.id.start_hour);
        views.startHourText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Sets the mode flags and calls updateSelection before setProgress, so the picker
                // has switched to hours for the start time first. Progress is the stored hour
                // modulo 12, or 0 when the hour is cleared; for example, "15" puts progress at 3.
                hourMode = true;
                startSelected = true;
                updateSelection();
                if(!startHour.equals("--"))
                    views.timePicker.setProgress(Integer.parseInt(startHour) % 12);
                else
                    views.timePicker.setProgress(0);
                highlightField(0);
                updateClearButtons();
            }
        });

        views.startMinuteText = (TextView) v.findViewById(R.id.start_minute);
        views.startMinuteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Mirrors the start-hour handler but switches the picker to minutes and uses
                // modulo 60, so a stored "45" sets progress to 45.
                hourMode = false;
                startSelected = true;
                updateSelection();
                if(!startMinute.equals("--"))
                    views.timePicker.setProgress(Integer.parseInt(startMinute) % 60);
                else
                    views.timePicker.setProgress(0);
                highlightField(1);
                updateClearButtons();
            }
        });
        views.endHourText = (TextView) v.findViewById(R.id.end_hour);
        views.endHourText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Works the same as the start-hour tap, but with startSelected false, so the
                // picker and the AM/PM buttons now act on the end time.
                hourMode = true;
                startSelected = false;
                updateSelection();
                if(!endHour.equals("--"))
                    views.timePicker.setProgress(Integer.parseInt(endHour) % 12);
                else
                    views.timePicker.setProgress(0);
                highlightField(2);
                updateClearButtons();
            }
        });

        views.endMinuteText = (TextView) v.findViewById(R.id.end_minute);
        views.endMinuteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Selects end minutes. A cleared "--" minute starts the picker at 0.
                hourMode = false;
                startSelected = false;
                updateSelection();
                if(!endMinute.equals("--"))
                    views.timePicker.setProgress(Integer.parseInt(endMinute) % 60);
                else
                    views.timePicker.setProgress(0);
                highlightField(3);
                updateClearButtons();
            }
        });

        views.startTimeText = (TextView) v.findViewById(R.id.FROM_Time);
        views.endTimeText = (TextView) v.findViewById(R.id.TO_Time);
        views.amButton = (Button) v.findViewById(R.id.button_AM);
        // These are provisional sizes. onViewCreated later sets both buttons to 13.5% of the
        // screen width.
        views.amButton.getLayoutParams().width = (int) density * 40;
        views.amButton.getLayoutParams().height = (int) density * 40;
        views.amButton.setBackgroundResource(R.drawable.button_background_stroke);
        views.amButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Both period buttons go through setPeriod, which changes only the currently
                // selected time.
                setPeriod(true);
            }
        });
        views.pmButton = (Button) v.findViewById(R.id.button_PM);
        views.pmButton.getLayoutParams().width = (int) density * 40;
        views.pmButton.getLayoutParams().height = (int) density * 40;
        views.pmButton.setBackgroundResource(R.drawable.button_background_stroke);
        views.pmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                setPeriod(false);
            }
        });
        views.startRow = (LinearLayout)v.findViewById(R.id.FROM_Layout);
        views.startRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Tapping the start row while the start is already selected flips between hour and
                // minute. Tapping it while the end is selected jumps to the start hour. Exactly
                // one of the two highlightField calls below runs.
                if(startSelected)
                    hourMode = !hourMode;
                else {
                    startSelected = true;
                    hourMode = true;
                }
                updateSelection();
                if(hourMode)
                    highlightField(0);
                if(!hourMode)
                    highlightField(1);
                updateClearButtons();
            }
        });
        views.endRow = (LinearLayout)v.findViewById(R.id.TO_Layout);
        views.endRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Mirror of the start row for the end time, highlighting field 2 or 3.
                if(!startSelected)
                    hourMode = !hourMode;
                else {
                    startSelected = false;
                    hourMode = true;
                }
                updateSelection();
                if(hourMode)
                    highlightField(2);
                if(!hourMode)
                    highlightField(3);
                updateClearButtons();
            }
        });

        views.applyButton = (Button) v.findViewById(R.id.button_ok);
        views.applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The first press hides the clock rows, the picker and the AM/PM buttons, and
                // shows the repeat-day row. The second press saves by device type and leaves the
                // fragment.
                if (inEditMode == false) {
                    views.timePicker.setVisibility(View.GONE);
                    setChildrenHidden(views.startClockRow, true);
                    setChildrenHidden(views.endClockRow, true);
                    views.amButton.setVisibility(View.GONE);
                    views.pmButton.setVisibility(View.GONE);
                    inEditMode = true;
                    views.timePicker.clearAnimation();
                    views.timerRow.setVisibility(View.VISIBLE);
                    views.startClearButton.setVisibility(View.INVISIBLE);
                    views.endClearButton.setVisibility(View.INVISIBLE);
                } else {
                    // Only sensor, socket and light have a save path. For any other type, the
                    // second press leaves the fragment without writing anything.
                    switch (device.deviceType) {
                        case DeviceSensor:
                            saveSensorOrSocketTimer();
                            break;
                        case DeviceSocket:
                            saveSensorOrSocketTimer();
                            break;
                        case DeviceLight:
                            saveLightTimer();
                            break;
                    }
                    // Leaves this fragment by popping the back stack synchronously.
                    getFragmentManager().popBackStackImmediate();
                }
            }
        });

        views.resetButton = (Button) v.findViewById(R.id.button_cancel);
        views.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Outside edit mode, Cancel leaves without saving. Inside edit mode, it returns to
                // the clock view and shows only the selected time's clear button. Popping does not
                // change inEditMode, so only one of the two blocks acts.
                if (!inEditMode)
                    getFragmentManager().popBackStackImmediate();
                if (inEditMode) {
                    setChildrenHidden(views.startClockRow, false);
                    setChildrenHidden(views.endClockRow, false);
                    views.amButton.setVisibility(View.VISIBLE);
                    views.pmButton.setVisibility(View.VISIBLE);
                    views.timePicker.setVisibility(View.VISIBLE);
                    inEditMode = false;
                    views.timerRow.setVisibility(View.GONE);
                    if (startSelected)
                        views.startClearButton.setVisibility(View.VISIBLE);
                    else
                        views.endClearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // Provisional text sizes in scaled units. onViewCreated replaces them with pixel sizes
        // taken from the screen width.
        views.resetButton.setTextSize(density * 6);
        views.applyButton.setTextSize(density * 6);

        // Styles AM/PM from the default state first; loadTimes restyles the buttons once the
        // stored hours have set startAm and endAm.
        applyToggleStyle(views.amButton, views.pmButton);
        // The start row blinks first because startSelected begins true.
        startBlink(views.startRow);
        byte flags = 0;
        switch (device.deviceType){
            case DeviceSensor:
            case DeviceSocket:
                // The slot must be non-null at this point, because its flags are read directly.
                flags = sensorTimerSlot.flags;
                break;
            case DeviceLight:
                flags = lightTimerSlot.flags;
                break;
        }

        // Bit i of the flags byte sets repeatDays[i], and bit 7 is ignored on read. For example,
        // flags 0x83 has bits 0, 1 and 7 set, so Sunday and Monday are marked.
        for(int i = 0; i < 7; i++){
            repeatDays[i] = (flags & (1 << i)) != 0;
        }

        // The screen size in pixels drives the day-button width (a third of the screen) and text
        // size (5% of the width). On a 1080 px wide screen, that gives 360 px and 54 px.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        for(int index = 0; index < views.buttons.length; index++){
            views.buttons[index] = (Button) v.findViewById(dayButtonIds[index]);
            views.buttons[index].getLayoutParams().width = width / 3;
            views.buttons[index].setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.05f);
            views.buttons[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The switch keys on the clicked view's id rather than the loop index. It maps
                    // Monday to Saturday onto repeatDays 1 to 6 and Sunday onto 0, then restyles
                    // that button with its new state.
                    switch (v.getId()) {
                        case R.id.Mon:
                            repeatDays[1] = !repeatDays[1];
                            styleDayButton(views.buttons[0], repeatDays[1]);
                            break;
                        case R.id.Tue:
                            repeatDays[2] = !repeatDays[2];
                            styleDayButton(views.buttons[1], repeatDays[2]);
                            break;
                        case R.id.Wed:
                            repeatDays[3] = !repeatDays[3];
                            styleDayButton(views.buttons[2], repeatDays[3]);
                            break;
                        case R.id.Thu:
                            repeatDays[4] = !repeatDays[4];
                            styleDayButton(views.buttons[3], repeatDays[4]);
                            break;
                        case R.id.Fri:
                            repeatDays[5] = !repeatDays[5];
                            styleDayButton(views.buttons[4], repeatDays[5]);
                            break;
                        case R.id.Sat:
                            repeatDays[6] = !repeatDays[6];
                            styleDayButton(views.buttons[5], repeatDays[6]);
                            break;
                        case R.id.Sun:
                            repeatDays[0] = !repeatDays[0];
                            styleDayButton(views.buttons[6], repeatDays[0]);
                            break;
                    }
                }
            });
        }

        views.startClearButton = (ImageButton) v.findViewById(R.id.from_clear);
        views.endClearButton = (ImageButton) v.findViewById(R.id.to_clear);

        // Both buttons share clearListener, which clears whichever time is selected.
        // updateClearButtons shows only the selected time's button, so the visible one matches
        // what is cleared.
        views.startClearButton.setOnClickListener(clearListener);
        views.endClearButton.setOnClickListener(clearListener);

        // Day styling needs both repeatDays, decoded above, and the buttons found in the loop, so
        // these calls must come after both.
        updateDayButtons();
        updateClearButtons();

        // Captures the container's drawing cache as a bitmap and sets it as the background image,
        // which the layout listener below then blurs in place.
        container.setDrawingCacheEnabled(true);
        Bitmap bm = container.getDrawingCache();
        final BitmapDrawable bd = new BitmapDrawable(bm);
        ImageView iv = (ImageView) v.findViewById(R.id.Time_ImageView_bg);
        iv.setBackgroundDrawable(bd);
        v.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public final void onGlobalLayout() {
                        ImageView topView = (ImageView) getView().findViewById(R.id.Time_ImageView_bg);
                        // Blur the background image, asynchronously
                        int argb = Color.argb(66, 100, 100, 100);
                        Blurry.with(getActivity()).radius(10).sampling(2).color(argb).async().animate(1000)
                                .capture(topView).into(topView);

                        loadTimes();

                        // removeOnGlobalLayoutListener exists from API 16 onwards; older versions
                        // use the deprecated name.
                        if (Build.VERSION.SDK_INT > 15) {
                            v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            //noinspection deprecation
                            v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
        // The start hour blinks first, matching startSelected and hourMode, which both start true.
        highlightField(0);
        return v;
    }

    @Override
    public final void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Sizes everything from the screen width once the picker is laid out. The picker becomes a
        // square of width by width, with quarter-width padding and an eighth-width arc. On a 1080
        // px screen, that gives an arc of 135, padding of 270, time digits of 86.4 px, labels of
        // 48.6 px and AM/PM buttons 145 px square.
        views.timePicker.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public final void onGlobalLayout() {
                        DisplayMetrics metrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int width = metrics.widthPixels;
                        int height = metrics.heightPixels;
                        int arcWidth = width / 8;
                        views.timePicker.setArcWidth(arcWidth);

                        int paddingWidth = width / 4;

                        ViewGroup.LayoutParams layoutParams = views.timePicker.getLayoutParams();
                        layoutParams.width = width;
                        layoutParams.height = width;
                        views.timePicker.setLayoutParams(layoutParams);
                        views.timePicker.setPadding(paddingWidth, paddingWidth, paddingWidth, paddingWidth);
                        // Each day button gets a top and bottom margin of 1% of the screen height,
                        // which is 19 px on a screen 1920 px tall.
                        for(int index_ = 0; index_ < views.buttons.length; index_++)
                        {
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)views.buttons[index_].getLayoutParams();
                            params.setMargins(0, height / 100, 0, height / 100);
                            views.buttons[index_].setLayoutParams(params);
                        }

                        views.startHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.08f);
                        views.startMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.08f);
                        views.startColon.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.08f);
                        views.endColon.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.08f);

                        views.endHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.08f);
                        views.endMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.08f);

                        views.startTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.045f);
                        views.endTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.045f);

                        views.fromLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.045f);
                        views.toLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.045f);

                        views.amButton.getLayoutParams().height = (int)(width * 0.135f);
                        views.amButton.getLayoutParams().width = (int)(width * 0.135f);
                        views.pmButton.getLayoutParams().height = (int)(width * 0.135f);
                        views.pmButton.getLayoutParams().width = (int)(width * 0.135f);
                        views.amButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.045f);
                        views.pmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.045f);

                        // OK and Cancel are 6% of the screen height tall, which is 115 px on a
                        // screen 1920 px tall.
                        views.applyButton.getLayoutParams().height = (int)(height * 0.06f);
                        views.resetButton.getLayoutParams().height = (int)(height * 0.06f);
                        views.applyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.04f);
                        views.resetButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.04f);

                        // The picker receives a fortieth of the screen height, which is 48 for a
                        // screen 1920 px tall.
                        views.timePicker.setScaledSize(height / 40);

                        if (Build.VERSION.SDK_INT > 15) {
                            views.timePicker.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            //noinspection deprecation
                            views.timePicker.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // When returning to the light screen, its scheduler is reopened. The cast expects the host
        // to be a LightSeekerActivity whenever the argument is "light".
        String callingActivity = getArguments().getString("activity");
        if(callingActivity != null && callingActivity.equals("light"))
            ((LightSeekerActivity)getActivity()).openScheduler();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        if (!"light".equals(getArguments().getString("activity")))
            DeviceDetailActivity.instance.setRefreshing(false);
    }

    /**
     * Shows or hides each direct child, but not the layout itself. Hiding uses GONE, so the hidden
     * rows collapse.
     */
    public static void setChildrenHidden(LinearLayout v, boolean hidden){
        int count = v.getChildCount();
        for(int index = 0; index < count; index++){
            if(!hidden)
                v.getChildAt(index).setVisibility(View.VISIBLE);
            else
                v.getChildAt(index).setVisibility(View.GONE);
        }
    }

    /**
     * Converts a 24-hour string for display as a 12-hour value in which 0 reads "00" and 12 (noon)
     * reads "12". For example, "15" gives "03" and "11" gives "11". "--" passes through
     * unchanged, and any other non-numeric text throws NumberFormatException.
     */
    private static String formatTwoDigits(String value){
        String result;
        if(value.equalsIgnoreCase("--"))
            result = "--";
        else {
            switch (Integer.parseInt(value)) {
                case 12:
                    result = "12";
                    break;
                case 0:
                    result = "00";
                    break;
                default:
                    // After modulo 12, values 10 and 11 keep two digits and the rest get a leading
                    // zero. For example, "21" gives 9 and then "09", and "22" gives "10".
                    result = (Integer.parseInt(value) % 12 > 9) ? Integer.parseInt(value) % 12 + "" :
                            "0" + Integer.parseInt(value) % 12;
                    break;
            }
        }
        return result;
    }

    /**
     * Turns the picker's 12-hour reading for the selected time into 24-hour strings, using that
     * time's current period. With AM, picker hour 0 or 12 becomes "00" and 7 becomes "07". With
     * PM, 0 or 12 becomes "12" and 7 becomes "19". The fields then show the hour through
     * formatTwoDigits.
     */
    private void refreshTimeText(TimePicker tpg){
        if(startSelected) {
            switch(tpg.startMinute){
                // Minute 60 is handled the same as 0, so a full turn of the arc reads as "00".
                // Single-digit minutes get a leading zero, so 5 becomes "05".
                case 60: startMinute = "00"; break;
                case 0: startMinute = "00"; break;
                default: startMinute = Integer.toString(tpg.startMinute);
                    if (tpg.startMinute < 10) startMinute = "0" + Integer.toString(tpg.startMinute);
                    break;
            }
            switch(tpg.startHour) {
                case 12:
                    if(startAm) startHour = "00";
                    else startHour = "12";
                    break;
                case 0:
                    if(startAm) startHour = "00";
                    else startHour = "12";
                    break;
                default:
                    if (startAm) {
                        if (tpg.startHour < 10) startHour = "0" + Integer.toString(tpg.startHour);
                        else startHour = Integer.toString(tpg.startHour);
                    }
                    else startHour = Integer.toString(tpg.startHour + 12);
                    break;
            }
            views.startHourText.setText(formatTwoDigits(startHour));
            views.startMinuteText.setText(startMinute);
        }
        else{
            // The end time follows the same rules, using endAm.
            switch(tpg.endMinute){
                case 60: endMinute = "00"; break;
                case 0: endMinute = "00"; break;
                default: endMinute = Integer.toString(tpg.endMinute);
                    if (tpg.endMinute < 10) endMinute = "0" + Integer.toString(tpg.endMinute);
                    break;
            }
            switch(tpg.endHour) {
                case 12:
                    if(endAm) endHour = "00";
                    else endHour = "12";
                    break;
                case 0:
                    if(endAm) endHour = "00";
                    else endHour = "12";
                    break;
                default:
                    if (endAm) {
                        if (tpg.endHour < 10) endHour = "0" + Integer.toString(tpg.endHour);
                        else endHour = Integer.toString(tpg.endHour);
                    }
                    else endHour = Integer.toString(tpg.endHour + 12);
                    break;
            }
            views.endHourText.setText(formatTwoDigits(endHour));
            views.endMinuteText.setText(endMinute);
        }
        // Both period labels are rewritten, whichever time changed.
        if(startAm)
            views.startPeriodText.setText("AM");
        else
            views.startPeriodText.setText("PM");
        if(endAm)
            views.endPeriodText.setText("AM");
        else
            views.endPeriodText.setText("PM");
    }

    /**
     * Pulses alpha between 0.4 and 0.8 every 200 ms, reversing each time, until clearAnimation is
     * called on the view. It marks the selected row and the selected field.
     */
    private static void startBlink(View v){
        Animation a = new AlphaAnimation(0.4f, 0.8f);
        a.setDuration(200);
        a.setStartOffset(20);
        a.setRepeatMode(Animation.REVERSE);
        a.setRepeatCount(Animation.INFINITE);
        v.startAnimation(a);
    }

    /**
     * Styles the pair for the period of the selected time. The active button gets a transition
     * from stroke to white background over 1000 ms and accent text; the other gets a stroke
     * background and white text. The two conditions below are complements, so exactly one branch
     * runs.
     */
    private void applyToggleStyle(Button front, Button back){
        Drawable[] layers = new Drawable[2];
        layers[0] = getResources().getDrawable(R.drawable.button_background_stroke);
        layers[1] = getResources().getDrawable(R.drawable.button_background_white);
        int tColor = getResources().getColor(R.color.accent);
        int tBlank = getResources().getColor(R.color.white);
        TransitionDrawable transitionDrawable = new TransitionDrawable(layers);

        // The selected time is AM
        if((startAm && startSelected) || (endAm && !startSelected)) {
            Drawable temp = getResources().getDrawable(R.drawable.button_background_stroke);
            front.setBackgroundDrawable(transitionDrawable);
            back.setBackgroundDrawable(temp);
            front.setTextColor(tColor);
            back.setTextColor(tBlank);
        }
        if((!startAm && startSelected) || (!endAm && !startSelected)){
            front.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_stroke));
            back.setBackgroundDrawable(transitionDrawable);
            front.setTextColor(tBlank);
            back.setTextColor(tColor);
        }
        // Begin the transition immediately.
        transitionDrawable.startTransition(1000);
    }

    /**
     * Animates a day button toward its new state. Deselecting fades from bg_button to
     * bg_button_stroke over 500 ms with accent2 text. Selecting fades from stroke to bg_button
     * over 1000 ms with accent text. updateDayButtons also calls it on load, so the initial states
     * animate too.
     */
    private void styleDayButton(Button view, boolean selected) {
        if (!selected) {
            Drawable[] layers = new Drawable[2];
            layers[0] = getResources().getDrawable(R.drawable.bg_button);
            layers[1] = getResources().getDrawable(R.drawable.bg_button_stroke);
            TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
            view.setBackgroundDrawable(transitionDrawable);
            view.setTextColor(getResources().getColor(R.color.accent2));
            transitionDrawable.startTransition(500);
        } else {
            Drawable[] layers = new Drawable[2];
            layers[0] = getResources().getDrawable(R.drawable.bg_button_stroke);
            layers[1] = getResources().getDrawable(R.drawable.bg_button);
            TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
            view.setBackgroundDrawable(transitionDrawable);
            view.setTextColor(getResources().getColor(R.color.accent));
            transitionDrawable.startTransition(1000);
        }
    }

    /**
     * Returns -1 for any string that cannot be parsed, including "--" from a cleared field, and
     * prints the stack trace. Both save methods store that -1 as the hour or minute.
     */
    static int parseIntSafe(String value) {
        int result;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e){
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * Changes only the selected time's period, then recomputes its 24-hour strings from the picker
     * so the hour shifts by 12. For example, picker hour 7 goes from "07" to "19" on switching to
     * PM. After that, the button styling and the summary label are updated.
     */
    private void setPeriod(boolean am){
        if(startSelected)
            startAm = am;
        if(!startSelected)
            endAm = am;
        applyToggleStyle(views.amButton, views.pmButton);
        refreshTimeText(views.timePicker);
        updateTimeLabels();
        if(startSelected){
            views.startHourText.setText(formatTwoDigits(startHour));
            views.startMinuteText.setText(startMinute);
        }
        else{
            views.endHourText.setText(formatTwoDigits(endHour));
            views.endMinuteText.setText(endMinute);
        }
    }

    /**
     * Builds the h:mm summary for the selected time from the 24-hour strings. Hours 13 to 21
     * become "01" to "09", 22 and 23 become "10" and "11", and 12 stays "12". Hours up to 11 keep
     * their stored digits, so "00" shows as "00". Only the selected time's label is written.
     */
    final void updateTimeLabels(){
        String start = "";
        String end = "";

        // Start Time
        if(!startHour.equals("--")) {
            if (Integer.parseInt(startHour) > 12) {
                if (Integer.parseInt(startHour) > 21)
                    start = Integer.parseInt(startHour) - 12 + ":" + startMinute;
                else
                    start = "0" + (Integer.parseInt(startHour) - 12) + ":" + startMinute;
            } else
                start = startHour + ":" + startMinute;
            if (Integer.parseInt(startHour) == 12)
                start = "12" + ":" + startMinute;
        }
        // Stop time
        if(!endHour.equals("--")) {
            if (Integer.parseInt(endHour) > 12) {
                if (Integer.parseInt(endHour) > 21)
                    end = Integer.parseInt(endHour) - 12 + ":" + endMinute;
                else
                    end = "0" + (Integer.parseInt(endHour) - 12) + ":" + endMinute;
            } else
                end = endHour + ":" + endMinute;
            if (Integer.parseInt(endHour) == 12)
                end = "12" + ":" + endMinute;
        }
        // Start time AM/PM suffix
        if(startHour.equals("--") || startMinute.equals("--"))
            start = "--:--";
        else if(!startHour.equals("--") || !startMinute.equals("--")) {
            if (startAm)
                start += " AM";
            else
                start += " PM";
        }
        // End time AM/PM suffix
        if(endHour.equals("--") || endMinute.equals("--"))
            end = "--:--";
        else if(!endHour.equals("--") || !endMinute.equals("--")) {
            if (endAm)
                end += " AM";
            else
                end += " PM";
        }
        // Show the label of the selected time
        if(startSelected)
            views.startTimeText.setText(start);
        else
            views.endTimeText.setText(end);
    }

    /**
     * Buttons 0 to 5 (Monday to Saturday) take repeatDays 1 to 6, and button 6 (Sunday) takes
     * repeatDays 0.
     */
    private void updateDayButtons(){
        for(int buttonIndex = 0; buttonIndex < 6; buttonIndex++)
            styleDayButton(views.buttons[buttonIndex], repeatDays[buttonIndex + 1]);
        styleDayButton(views.buttons[6], repeatDays[0]);
    }

    /**
     * Only the selected time's clear button is shown. INVISIBLE keeps its space, so the rows do
     * not shift.
     */
    final void updateClearButtons(){
        if(startSelected) {
            views.startClearButton.setVisibility(View.VISIBLE);
            views.endClearButton.setVisibility(View.INVISIBLE);
        }
        else{
            views.startClearButton.setVisibility(View.INVISIBLE);
            views.endClearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called once from the first global layout. It splits the stored on and off times into the
     * four strings, fills the fields and summaries, works out both periods, and loads the picker
     * with hours modulo 12 and minutes modulo 60.
     */
    private void loadTimes(){
        String startSuffix = "";
        String endSuffix = "";

        switch (device.deviceType){
            case DeviceSensor:
            case DeviceSocket:
                // Assumes toTimeString() returns at least five characters laid out as HH?MM.
                // Characters 0 to 1 are taken as the hour and 3 to 4 as the minute; a shorter
                // string throws StringIndexOutOfBoundsException.
                startHour = sensorTimerSlot.onTime.toTimeString().substring(0, 2);
                startMinute = sensorTimerSlot.onTime.toTimeString().substring(3, 5);
                endHour = sensorTimerSlot.offTime.toTimeString().substring(0, 2);
                endMinute = sensorTimerSlot.offTime.toTimeString().substring(3, 5);
                break;
            case DeviceLight:
                startHour = lightTimerSlot.onTime.toTimeString().substring(0, 2);
                startMinute = lightTimerSlot.onTime.toTimeString().substring(3, 5);
                endHour = lightTimerSlot.offTime.toTimeString().substring(0, 2);
                endMinute = lightTimerSlot.offTime.toTimeString().substring(3, 5);
                break;
        }

        String debugTimeStamps = startHour + startMinute + endHour + endMinute;
        views.startMinuteText.setText(startMinute);
        views.startHourText.setText(formatTwoDigits(startHour));
        views.endMinuteText.setText(endMinute);
        views.endHourText.setText(formatTwoDigits(endHour));

        // The summaries default to the raw 24-hour text, so hours up to 11 appear as stored, for
        // example "07:30". The branches below rewrite afternoon hours; for example, 18 becomes
        // "06:30".
        String start = startHour + ":" + startMinute;
        String end = endHour + ":" + endMinute;
        // Start Time
        if(!startHour.equals("--")) {
            if (Integer.parseInt(startHour) > 12) {
                if (Integer.parseInt(startHour) > 21)
                    start = Integer.parseInt(startHour) - 12 + ":" + startMinute;
                else
                    start = "0" + (Integer.parseInt(startHour) - 12) + ":" + startMinute;
            }
            // A stored hour of 12 is noon: shown as "12" here and treated as PM below.
            if (Integer.parseInt(startHour) == 12) {
                start = "12" + ":" + startMinute;
            }
        }
        // End Time
        if(!endHour.equals("--")) {
            if (Integer.parseInt(endHour) > 12) {
                if (Integer.parseInt(endHour) > 21)
                    end = Integer.parseInt(endHour) - 12 + ":" + endMinute;
                else
                    end = "0" + (Integer.parseInt(endHour) - 12) + ":" + endMinute;
            }
            if (Integer.parseInt(endHour) == 12) {
                end = "12" + ":" + endMinute;
            }
        }
        views.startTimeText.setText(start);
        views.endTimeText.setText(end);
        // The AM/PM state is derived from the stored hour: 12 and above is PM and everything else
        // is AM. The picker only receives the hour modulo 12, for example 15 becomes 3.
        if(startHour.equals("--") == false){
            if(Integer.parseInt(startHour) >= 12){
                startSuffix = " PM";
                startAm = false;
            }
            else {
                startSuffix = " AM";
                startAm = true;
            }
            start += startSuffix;
            views.timePicker.startHour = Integer.parseInt(startHour) % 12;
        }
        if(endHour.equals("--") == false){
            if(Integer.parseInt(endHour) >= 12) {
                endSuffix = " PM";
                endAm = false;
            }
            else {
                endSuffix = " AM";
                endAm = true;
            }
            end += endSuffix;
            views.timePicker.endHour = Integer.parseInt(endHour) % 12;
        }
        // Restyled here because startAm and endAm have just been recomputed.
        applyToggleStyle(views.amButton, views.pmButton);
        if(!startMinute.equals("--"))
            views.timePicker.startMinute = Integer.parseInt(startMinute) % 60;
        if(!endMinute.equals("--"))
            views.timePicker.endMinute = Integer.parseInt(endMinute) % 60;
        // After both times are set on the picker, progress moves to the start hour, matching the
        // initial start-hour selection. A cleared start hour leaves progress where it was.
        views.timePicker.refresh();
        if(!startHour.equals("--"))
            views.timePicker.setProgress(Integer.parseInt(startHour) % 12);
        // The labels are set again so they include the AM/PM suffix appended above.
        views.startTimeText.setText(start);
        views.endTimeText.setText(end);
        if(startAm)
            views.startPeriodText.setText("AM");
        else
            views.startPeriodText.setText("PM");
        if(endAm)
            views.endPeriodText.setText("AM");
        else
            views.endPeriodText.setText("PM");
    }

    /**
     * Moves the selection on after a drag ends: start hour to start minute, start minute to end
     * hour, and end hour to end minute. From end minute nothing changes, so further drags keep
     * editing it.
     */
    private void toggleField() {
        if (startSelected) {
            if (!hourMode) {
                highlightField(2);
                hourMode = true;
                startSelected = false;
            } else {
                highlightField(1);
                hourMode = false;
            }
        } else {
            if (hourMode) {
                highlightField(3);
                hourMode = false;
            }
        }
    }

    /**
     * Stops all four field animations, then blinks the field for index 0 to 3 (start hour, start
     * minute, end hour, end minute). Any other index leaves all four still.
     */
    private void highlightField(int index) {
        views.startHourText.clearAnimation();
        views.startMinuteText.clearAnimation();
        views.endHourText.clearAnimation();
        views.endMinuteText.clearAnimation();
        switch (index) {
            default:
                break;
            case 0:
                startBlink(views.startHourText);
                break;
            case 1:
                startBlink(views.startMinuteText);
                break;
            case 2:
                startBlink(views.endHourText);
                break;
            case 3:
                startBlink(views.endMinuteText);
                break;
        }
    }

    private void updateSelection(){
        // Passes !hourMode and startSelected to the picker. It then moves the row blinking to the
        // selected time and refreshes the AM/PM styling and the clear buttons for that time.
        views.timePicker.setHourMode(!hourMode, startSelected);
        if(startSelected) {
            startBlink(views.startRow);
            views.endRow.clearAnimation();
        }
        else {
            startBlink(views.endRow);
            views.startRow.clearAnimation();
        }
        applyToggleStyle(views.amButton, views.pmButton);
        updateClearButtons();
    }

    /**
     * Writes the four strings into the slot's on and off times as integers, with a cleared field
     * becoming -1 through parseIntSafe. It then rebuilds the flags and saves them: sensors through
     * saveAlerts, and sockets through saveSubDeviceTimers for sub-device 0.
     */
    private void saveSensorOrSocketTimer() {
        sensorTimerSlot.onTime.hour = parseIntSafe(startHour);
        sensorTimerSlot.onTime.minute = parseIntSafe(startMinute);
        sensorTimerSlot.offTime.hour = parseIntSafe(endHour);
        sensorTimerSlot.offTime.minute = parseIntSafe(endMinute);
        // Flags always carry the top bit 0x80, plus bit i for each true repeatDays[i]. For
        // example, Monday and Friday alone give 0x80 | 0x02 | 0x20 = 0xA2.
        byte flags = (byte)0x80;
        for(int index = 0; index < 7; index++)
            flags |= (repeatDays[index] ? (1 << index) : 0);
        sensorTimerSlot.flags = flags;
        switch (device.deviceType){
            case DeviceSensor: {
                String info = Arrays.toString(device.alertEntries.toArray()).replace("[", "").replace("]", "").replace(" ", "");
                device.saveAlerts(new AQuery(getActivity().getApplicationContext()));
                break;
            }
            case DeviceSocket: {
                SocketDevice socketDevice = (SocketDevice) device;
                socketDevice.saveSubDeviceTimers(getActivity(), new AQuery(getActivity().getApplicationContext()), 0);
                if (socketDevice.subDevices != null) {
                    String info = Arrays.toString(socketDevice.subDevices.get(0).items.toArray()).replace("[", "").replace("]", "").replace(" ", "");
                }
                break;
            }
        }
    }

    /**
     * Uses the same time conversion and flag layout as the sensor path, and saves through the
     * light device's saveSubDeviceTimers for sub-device 0.
     */
    private void saveLightTimer() {
        lightTimerSlot.onTime.hour = parseIntSafe(startHour);
        lightTimerSlot.onTime.minute = parseIntSafe(startMinute);
        lightTimerSlot.offTime.hour = parseIntSafe(endHour);
        lightTimerSlot.offTime.minute = parseIntSafe(endMinute);
        byte flags = (byte)0x80;
        for(int index = 0; index < 7; index++)
            flags |= (repeatDays[index] ? (1 << index) : 0);
        lightTimerSlot.flags = flags;
        LightDevice lightDevice = (LightDevice) device;
        if(lightDevice.subDevices != null){
            String info = Arrays.toString(lightDevice.subDevices.get(0).timers.toArray()).replace("[","").replace("]","").replace(" ","");
        }
        lightDevice.saveSubDeviceTimers(new AQuery(getActivity().getApplicationContext()), 0);
    }

    /**
     * Shared by both clear buttons. startSelected decides which time is cleared, not the button
     * that was pressed.
     */
    View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            clearTime();
        }
    };

    /**
     * Resets the selected time's strings, fields and summary to "--", sets the picker's copy to
     * zero and resets its period to AM. A later save turns the "--" values into -1.
     */
    private void clearTime(){
        if(startSelected){
            views.startHourText.setText("--");
            views.startMinuteText.setText("--");
            views.startTimeText.setText("--:--");
            views.timePicker.startHour = 0;
            views.timePicker.startMinute = 0;
            startHour = "--";
            startMinute = "--";
            startAm = true;
            applyToggleStyle(views.amButton, views.pmButton);
            views.startPeriodText.setText("AM");
        }
        else{
            views.endHourText.setText("--");
            views.endMinuteText.setText("--");
            views.endTimeText.setText("--:--");
            views.timePicker.endHour = 0;
            views.timePicker.endMinute = 0;
            endHour = "--";
            endMinute = "--";
            endAm = true;
            applyToggleStyle(views.amButton, views.pmButton);
            views.endPeriodText.setText("AM");
        }
    }
}
