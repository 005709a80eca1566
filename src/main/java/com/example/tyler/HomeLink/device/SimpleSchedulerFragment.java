/*
 * Shows the timer list for the first sub device of a light device and redraws it once a second.
 * onCreateView finds the device from the "DEVICEID" argument, binds the list, requests fever
 * details for the timezone, and starts the refresh loop. onStart runs the loop again, and onStop
 * and onDestroy cancel its pending post. refreshTask drives the loop: each run redraws the list
 * and schedules itself one second later.
 */
package com.example.tyler.HomeLink.device;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.example.tyler.HomeLink.adapter.TimerAdapter;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.device2.LightDevice;

import hk.com.hundredpercent.HomeLink.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class SimpleSchedulerFragment extends Fragment
{
    private final String tag = this.getClass().getSimpleName();
    Context context;

    LinearLayout rootView;
    ListView listView;

    TimerAdapter adapter;

    Device device;

    private AQuery query;

    /**
     * Holds the timezone from the last successful reply, which is also copied into
     * device.timezone.
     */
    String timezone = null;

    // //////////////////////////
    // Scheduler item click
    // /////////////////////////
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
        }
    };

    // ////////////////////////////////////////////////
    // Load device timezone
    // ////////////////////////////////////////////////
    private AjaxCallback<JSONObject> timezoneCallback = new AjaxCallback<JSONObject>()
    {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status)
        {
            super.callback(url, json, status);
            try
            {
                // When checkResponse rejects the reply nothing changes. Only a JSONException, such
                // as a missing resData or deviceFeverData field, reaches the catch.
                if(ApiClient.checkResponse(json))
                {
                    timezone = json.getJSONObject("resData")
                            .getJSONObject("deviceFeverData").getString("timezone");
                    device.timezone = timezone;
                }
            }
            catch (JSONException e)
            {
                // The list is greyed out and the message added only while the device has no
                // timezone yet. A timezone from an earlier reply leaves the list usable.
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
                    // Attaching a click listener makes the message clickable, so taps are consumed
                    // by it instead of passing to views behind.
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        View view = inflater.inflate(R.layout.fragment_device_scheduler, container, false);
        context = this.getActivity();

        // initialise aquery
        query = new AQuery(context);

        // The argument key here is "DEVICEID". The device must be a LightDevice with at least one
        // sub device, or the cast or get(0) throws.
        device = DeviceManager.findDevice(this.getArguments().getString("DEVICEID"));

        // Binds view
        rootView = (LinearLayout) view.findViewById(R.id.rootView);
        listView = (ListView) view.findViewById(R.id.timer_listView);
        adapter = new TimerAdapter(context, ((LightDevice)device).subDevices.get(0).timers);
        adapter.device = device;
        adapter.level = 0;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        ApiClient.getDeviceFeverDetails(query, device.id, timezoneCallback);

        // Refresh
        adapter.notifyDataSetChanged();

        // Start periodic refresh
        refreshTask.run();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending repost so the loop stops. onCreateView and onStart start it again.
        AQUtility.removePost(refreshTask);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs the loop again after the start in onCreateView. The removePost inside run keeps
        // this from queuing a second copy.
        refreshTask.run();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending repost so that no redraw happens while the fragment is stopped.
        // onStart resumes the loop.
        AQUtility.removePost(refreshTask);
    }

    // ////////////////////////////////
    // Local runner
    // ////////////////////////////////
    Runnable refreshTask = new Runnable()
    {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
            // Removing any pending post before adding one keeps at most one queued run, however
            // often run is called. For example, a run from onCreateView followed by one from
            // onStart still leaves a single post due 1000 ms later.
            AQUtility.removePost(refreshTask);
            AQUtility.postDelayed(refreshTask, 1000);
        }
    };
}
