/*
 * Lists a device's status history, one row per DeviceStatus, showing a 1-based number, a status
 * label chosen by the device's type code, and a local date and time. The public device field must
 * be set before rows are drawn. A row reuses its view holder when the list passes back an old
 * view.
 */
package com.example.tyler.HomeLink.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.DeviceStatus;

import hk.com.hundredpercent.HomeLink.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HistoryListAdapter extends ArrayAdapter<DeviceStatus> {

    final String tag = getClass().getSimpleName();
    private final Context context;
    List<DeviceStatus> history;
    /**
     * Read in getView for its type code; while it is null, every row fails inside the try and
     * shows only its number.
     */
    public Device device;

    public HistoryListAdapter(Context context, List<DeviceStatus> history) {
        super(context, R.id.deviceHistory_listView, history);
        this.history = history;
        this.context = context;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        HistoryViewHolder holder;
        // A new view is inflated without a parent and given a holder; a recycled view keeps its
        // holder in the tag.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.history_list_item, null);
            holder = new HistoryViewHolder();
            holder.numberView = (TextView) view.findViewById(R.id.history_listitem_no);
            holder.statusView = (TextView) view.findViewById(R.id.history_listitem_status);
            holder.dateView = (TextView) view.findViewById(R.id.history_listitem_date);
            view.setTag(holder);

        }
        DeviceStatus status = getItem(i);
        try {
            holder = (HistoryViewHolder) view.getTag();
            // Position 0 shows as "1. ".
            holder.numberView.setText(String.format("%d. ", i + 1));
            Map<String, Integer> resIdMap = new HashMap<>();
            // Type 06 labels ON and OFF as Open and Close; every other type labels both as Alert.
            switch (device.typeCode) {
                case "06":
                    resIdMap.put("ON", R.string.Open);
                    resIdMap.put("OFF", R.string.Close);
                    break;
                default:
                    resIdMap.put("ON", R.string.Alert);
                    resIdMap.put("OFF", R.string.Alert);
                    break;
            }
            // A status other than ON or OFF finds no key, and unboxing the null throws, so the
            // catch leaves this row's status and date text as they were.
            holder.statusView.setText(context.getString(resIdMap.get(status.status)));
            StringBuilder dateStr = new StringBuilder();
            // The timestamp is text holding seconds, for example "60" gives 60000 ms; a
            // non-numeric value throws NumberFormatException into the catch.
            Date date = new Date(Long.parseLong(status.timestamp) * 1000);

            // Date and time use the context's locale formats, joined by " , ".
            dateStr.append(DateFormat.getMediumDateFormat(context).format(date))
                    .append(" , ").append(DateFormat.getTimeFormat(context).format(date));
            holder.dateView.setText(dateStr.toString());
        } catch (Exception e) {
            e.getMessage();
        }

        return view;
    }
}
