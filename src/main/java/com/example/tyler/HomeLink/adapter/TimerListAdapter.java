/*
 * Shows a device's timer or alert entries, one row each. Each row shows the weekdays from the
 * entry's flags, the on and off times in 12-hour form, and an on/off switch icon. Tapping the
 * switch toggles the entry's active bit and saves the device's timers by device type. Tapping the
 * text opens TimerFragment for that entry. The public device field must be set before the first
 * row is built, because getView and both listeners read its type and id.
 */
package com.example.tyler.HomeLink.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.example.tyler.HomeLink.device.TimerFragment;
import com.example.tyler.HomeLink.device2.AlertEntry;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.LightDevice;
import com.example.tyler.HomeLink.device2.SocketDevice;

import hk.com.hundredpercent.HomeLink.R;

import java.util.ArrayList;

public final class TimerListAdapter extends ArrayAdapter<AlertEntry> {
    ArrayList<AlertEntry> timers;
    Context context;
    /**
     * Must be non-null before getView runs; its deviceType picks the switch icons and the save
     * call.
     */
    public Device device;
    /**
     * Sub-device index passed to socket and light timer saves.
     */
    public int subId;

    /**
     * Chosen from the device type each time a row is inflated; they stay 0 until then, and a type
     * outside the three cases keeps the earlier values.
     */
    private int onImageRes;
    private int offImageRes;

    public TimerListAdapter(Context context, ArrayList<AlertEntry> objects) {
        super(context, R.id.timer_listView, objects);
        this.timers = objects;
        this.context = context;
    }

    private View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the entry bound to this row, set at the end of getView.
            AlertEntry alertEntry = (AlertEntry) view.getTag();

            // high bit is set from the current active state, day bits are kept
            byte activeBit = alertEntry.isActive() ? (byte) 0 : (byte) 128;
            // For example, flags 0x05 become 0x85 when isActive() is false and stay 0x05 when it
            // is true; the low seven day bits never change.
            alertEntry.flags = (byte) (activeBit | (alertEntry.flags & 0x7F));

            // Each device type saves through its own call; any other type is not saved, but the
            // list still redraws.
            switch (device.deviceType) {
                case DeviceSocket:
                    SocketDevice sd = (SocketDevice) device;
                    sd.saveSubDeviceTimers(context,new AQuery(getContext()), subId);
                    break;
                case DeviceSensor:
                    device.saveAlerts(new AQuery(getContext()));
                    break;
                case DeviceLight:
                    LightDevice ls = (LightDevice) device;
                    ls.saveSubDeviceTimers(new AQuery(getContext()), subId);
                    break;
            }

            notifyDataSetChanged();
        }
    };

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        TimerViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.timer_cell,
                    parent, false);
            viewHolder = new TimerViewHolder();
            viewHolder.descriptionView = (TextView) view.findViewById(R.id.lblDesctiption);
            viewHolder.timerIdView = (TextView) view.findViewById(R.id.lblTimerID);
            viewHolder.detailView = (TextView) view.findViewById(R.id.lblDetail);
            viewHolder.switchView = (ImageView) view.findViewById(R.id.btnSwitch);
            viewHolder.textLayout = (LinearLayout) view.findViewById(R.id.timer_cell_textLayout);
            viewHolder.switchView.setOnClickListener(switchClickListener);

            viewHolder.textLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The row's position at its latest bind, since a recycled row shows another timer.
                    int position = (Integer) view.getTag();

                    // The context must be an Activity here, since it is cast to one.
                    FragmentManager fm = ((Activity) getContext()).getFragmentManager();

                    Fragment fragment = new TimerFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("DEVICEID", device.id);
                    // SubID carries the timer's row position, not the subId field.
                    bundle.putString("SubID", Integer.toString(position));
                    bundle.putString("start_time", timers.get(position).onTime.toTimeString());
                    bundle.putString("end_time", timers.get(position).offTime.toTimeString());
                    fragment.setArguments(bundle);

                    FragmentTransaction transaction = fm.beginTransaction();
                    // The fragment is added over the device_detail_background container and put on
                    // the back stack, so Back removes it.
                    transaction.add(R.id.device_detail_background, fragment).addToBackStack(null).commit();
                }
            });

            view.setTag(viewHolder);

            // Reads device on inflation, so device must already be set.
            switch (device.deviceType) {
                case DeviceSocket:
                    onImageRes = R.drawable.timer_on;
                    offImageRes = R.drawable.timer_off;
                    break;
                case DeviceSensor:
                    onImageRes = R.drawable.disable_on;
                    offImageRes = R.drawable.disable_off;
                    break;
                case DeviceLight:
                    onImageRes = R.drawable.timer_on;
                    offImageRes = R.drawable.timer_off;
                    break;
            }

        } else {
            viewHolder = (TimerViewHolder) view.getTag();
        }

        AlertEntry ae = timers.get(position);
        // Only the seven day bits are kept, with bit 0 for Sunday up to bit 6 for Saturday, so
        // flags 0x41 light both S labels and grey the rest.
        byte flags = (byte) (ae.flags & 0x7F);

        String[] days = {"S", "M", "T", "W", "T", "F", "S"};
        String daysStr = "";

        for (int day = 0; day < 7; day++) {
            if (((flags >> day) & 1) == 1) {
                daysStr += "<font color=#45bcbf>" + days[day] + "</font> ";
            } else {
                daysStr += "<font color=#CCCCCC>" + days[day] + "</font> ";
            }
        }

        String startTimeStr = ae.onTime.toTimeString();
        // Strings containing "-" are shown unchanged. Otherwise the first two characters are the
        // hour, so "14:30" becomes "2:30 PM", "12:00" becomes "12:00 PM", "00:10" becomes "12:10 AM"
        // and "09:15" becomes "9:15 AM".
        if (!startTimeStr.contains("-")) {
            // A string without "-" must start with two digits, or parseInt throws
            // NumberFormatException.
            if (Integer.parseInt(startTimeStr.substring(0, 2)) > 12) {
                startTimeStr = (Integer.parseInt(startTimeStr.substring(0, 2)) % 12) + startTimeStr.substring(2) + " PM";
            } else {
                startTimeStr = (startTimeStr.startsWith("00") ? 12 : Integer.parseInt(startTimeStr.substring(0, 2))) + startTimeStr.substring(2) + (startTimeStr.startsWith("12") ? " PM" : " AM");
            }
        }

        String endTimeStr = ae.offTime.toTimeString();
        // Same 12-hour conversion as for the start time.
        if (!endTimeStr.contains("-")) {
            if (Integer.parseInt(endTimeStr.substring(0, 2)) > 12) {
                endTimeStr = (Integer.parseInt(endTimeStr.substring(0, 2)) % 12) + endTimeStr.substring(2) + " PM";
            } else {
                endTimeStr = (endTimeStr.startsWith("00") ? 12 : Integer.parseInt(endTimeStr.substring(0, 2))) + endTimeStr.substring(2) + (endTimeStr.startsWith("12") ? " PM" : " AM");
            }

        }

        viewHolder.detailView.setText(String.format("%s - %s", startTimeStr, endTimeStr));
        // Refreshed on every bind so the text listener reads the entry now in this row.
        viewHolder.textLayout.setTag(position);
        viewHolder.descriptionView.setText(Html.fromHtml(daysStr));
        // Numbered from 1 for display.
        viewHolder.timerIdView.setText(String.format("%d.", position + 1));
        viewHolder.switchView.setImageResource(ae.isActive() ? onImageRes : offImageRes);
        // The switch listener reads the entry itself from this tag.
        viewHolder.switchView.setTag(ae);

        return view;
    }

}
