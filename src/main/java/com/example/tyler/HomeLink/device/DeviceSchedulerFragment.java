/*
 * Shows a device's scheduler list with a live clock in the device's timezone and a DST toggle.
 * onCreateView looks the device up from the "deviceID" argument, asks for its fever details to
 * learn the timezone, binds the views, then starts a background thread that calls updateClock once
 * a second until onDestroyView interrupts it. updateClock hands its view work to the UI thread
 * through runOnUiThread, so the clock thread never touches views directly. The timezone reply and
 * the DST toggle both write into the shared Device object, and the next clock tick shows the new
 * values.
 */
package com.example.tyler.HomeLink.device;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.tyler.HomeLink.adapter.TimerListAdapter;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.device2.SocketDevice;
import com.example.tyler.HomeLink.prefs.Prefs;

import hk.com.hundredpercent.HomeLink.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Extends BaseFragment so onRefresh can rebuild the list against the device's current data.
 */
public final class DeviceSchedulerFragment extends BaseFragment
{
    private final String tag = this.getClass().getSimpleName();
    /**
     * Both are kept from onCreateView: context feeds the list adapter and the disabled-message
     * view, and view is reused by onRefresh to rebind.
     */
    Context context;
    View view;

    LinearLayout rootView;
    ListView listView;
    TextView timeText;
    ImageView dstButton;

    private TimerListAdapter adapter;

    Device device;

    AQuery query;

    /**
     * Last timezone string read from a reply. The same value is copied into device.timezone, which
     * is the one the clock reads.
     */
    String timezone = null;

    // //////////////////////////
    // Refresher
    // //////////////////////////
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Loops until the thread is interrupted. Thread.sleep then throws
            // InterruptedException, the catch ends run, and the thread finishes.
            try {
                while(true)
                {
                    updateClock();
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * A Thread can be started only once, so onCreateView starts a new one for each view.
     */
    Thread refreshThread = new Thread(refreshTask);

    // //////////////////////////////
    // Private functions
    // //////////////////////////////

    private void bindViews(View view)
    {
        rootView = (LinearLayout) view.findViewById(R.id.rootView);
        listView = (ListView) view.findViewById(R.id.timer_listView);
        timeText = (TextView) view.findViewById(R.id.dst_time);
        dstButton = (ImageView) view.findViewById(R.id.dst_button);

        // Only sensor and socket devices get a list here. Sensors list their alert entries, and
        // sockets list the items of their first sub device, so a socket needs at least one sub
        // device or get(0) throws. Other types set no adapter in this call.
        switch(device.deviceType)
        {
            case DeviceSensor:
                adapter = new TimerListAdapter(this.context, device.alertEntries);
                adapter.device = this.device;
                adapter.subId = 0;
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(itemClickListener);
                break;

            case DeviceSocket:
                SocketDevice socketDevice = (SocketDevice) device;
                adapter = new TimerListAdapter(this.context, socketDevice.subDevices.get(0).items);
                adapter.device = this.device;
                adapter.subId = 0;
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(itemClickListener);
                break;
        }

        // Set dstbutton
        dstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dstToggle.run();
            }
        });

        // The button shows the stored DST state before any reply arrives. The clock is painted
        // once right away rather than after up to a second of waiting for the thread.
        dstButton.setActivated(device.dst);
        updateClock();
    }

    Runnable dstToggle = new Runnable() {
        @Override
        public void run() {
            // Requests the opposite of what the button shows: active sends "0" and inactive sends
            // "1". The button is not flipped here, and only the reply decides the new state.
            String dst = (dstButton.isActivated()) ? "0" : "1";
            ApiClient.sendDeviceCommand(query, Prefs.getString(getActivity(), "USERID"), device.id,
                    dst,
                    new AjaxCallback<JSONObject>(){
                        @Override
                        public void callback(String url, JSONObject json,AjaxStatus status) {

                            super.callback(url, json, status);
                            try{
                                // The dst value the server reports, not the requested one, becomes
                                // device.dst and the button state. A null or malformed reply
                                // throws into the catch and leaves both unchanged.
                                JSONObject j = json.getJSONObject("resData");
                                device.dst = j.getBoolean("dst");
                                dstButton.setActivated(device.dst);
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

        }
    };

    // //////////////////////////
    // Scheduler item click
    // /////////////////////////
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    final void updateClock()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Update time string
                if(device.timezone == null) {
                    // The time is hidden while no timezone is known, but it is still computed
                    // against GMT+0 below.
                    timeText.setVisibility(View.INVISIBLE);
                } else {
                    timeText.setVisibility(View.VISIBLE);
                }
                // Update DST timezone to real timezone
                Date today = Calendar.getInstance().getTime();

                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
                String timezoneName = "GMT+0";
                if(device.timezone != null)
                {
                    // Timezone is hours as a decimal string. The int cast keeps the whole hours,
                    // "5.5" gives 5 and 30 minutes. With DST one hour is added: "8" gives GMT+9.
                    float hours = Float.parseFloat(device.timezone);
                    int offset = (int) hours;
                    int minutes = Math.abs(Math.round(hours * 60) % 60);
                    if(device.dst) {
                        offset += 1;
                    }
                    // Builds a custom GMT id, e.g. -5 gives "GMT-5", 0 gives "GMT+0" and "-3.5"
                    // gives "GMT-3:30".
                    timezoneName =  ((offset >= 0)? "GMT+" + offset : "GMT-" + Math.abs(offset)) + (minutes == 0 ? "" : ":" + minutes);
                }

                // TimeZone parses custom ids such as "GMT+9" or "GMT-3:30". An id it cannot parse
                // falls back to GMT.
                TimeZone timezone = TimeZone.getTimeZone(timezoneName);
                sdf.setTimeZone(timezone);

                // Appends the zone to the time. For example, 8:15:00 PM at GMT+9 with DST shows
                // "08:15:00 PM[GMT+9(DST)]".
                String tag = sdf.format(today);
                tag = (device.dst) ?
                        tag + "[" + timezoneName + "(DST)]" :
                        tag + "[" + timezoneName + "]";

                timeText.setText(tag);
            }
        });
    }

    // ////////////////////////////////////////////////
    // Load device timezone
    // ////////////////////////////////////////////////
    private AjaxCallback<JSONObject> timezoneCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            super.callback(url, json, status);
            try{
                // Throws when the response carries no data
                json.getJSONObject("resData");
                // checkResponse decides whether the reply counts as success. When it returns false
                // nothing changes and the list stays enabled. A null json throws on the line above
                // and lands in the catch.
                if(ApiClient.checkResponse(json)) {
                    timezone = json.getJSONObject("resData")
                            .getJSONObject("deviceFeverData").getString("timezone");
                    device.timezone = timezone;
                }
            } catch (Exception e){
                // A failed or missing reply disables the list only while no timezone is known yet. A
                // timezone from an earlier response keeps the scheduler usable.
                if (device.timezone == null)
                {
                    TextView textView;
                    listView.setEnabled(false);
                    listView.setClickable(false);
                    listView.setAlpha((float) 0.3);
                    // The message copies the list's layout size, is centred in its parent with 10
                    // px side margins, and is appended to rootView after the dimmed list.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            listView.getLayoutParams());
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    params.setMargins(10, 0, 10, 0);

                    textView = new TextView(context);
                    textView.setText(R.string.deviceDetail_scheduler_disabled);
                    textView.setTextColor(Color.BLACK);
                    textView.setLayoutParams(params);
                    textView.setTextSize(25);
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setGravity(Gravity.CENTER);
                    textView.setOnClickListener(null);
                    rootView.addView(textView);

                }
                e.printStackTrace();
            }
        }
    };

    // /////////////////////////////////////////
    // Fragment lifecycle
    // /////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_device_scheduler, container, false);
        context = this.getContext();

        // initialise aquery
        query = new AQuery(context);

        // device must be set before the request and bindViews, since both read it. The arguments
        // must carry a "deviceID" entry before the view is created.
        device = DeviceManager.findDevice(getArguments().getString("deviceID"));
        // The reply comes back later through timezoneCallback, which may disable the list.
        ApiClient.getDeviceFeverDetails(query, device.id, timezoneCallback);

        bindViews(view);
        // Started once per view and interrupted in onDestroyView().
        refreshThread = new Thread(refreshTask);
        refreshThread.start();

        return view;
    }

    @Override
    public void onRefresh()
    {
        super.onRefresh();
        // Rebinds against the view saved in onCreateView and builds a fresh adapter over the
        // device's current lists. This needs onCreateView to have run first, so that view is set.
        bindViews(view);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Interrupts the clock thread's sleep so that its loop exits along with the view it
        // updates.
        refreshThread.interrupt();
    }
}
