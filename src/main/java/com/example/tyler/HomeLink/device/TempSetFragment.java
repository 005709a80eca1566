/*
 * Shows a device's current temperature and lets the user set a lower and an upper trigger
 * temperature on a two-thumb seek arc. The device is looked up in onCreateView, which also loads
 * the stored triggers and the latest reading. A repeating 15-second task then keeps refreshing the
 * reading. Letting go of the arc saves the upper trigger first, and SaveCallback then saves the
 * lower one. The two static flags, internalMode and pendingSave, choose which sensor's keys are
 * used and link the two save requests.
 */
package com.example.tyler.HomeLink.device;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.example.tyler.HomeLink.Layout_Tools.DualSeekArc;
import com.example.tyler.HomeLink.Layout_Tools.SeekArcListener;
import com.example.tyler.HomeLink.ajax.ProgressDialogs;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.schedule.request.Observer;
import com.example.tyler.HomeLink.schedule.request.UdpSender;

import hk.com.hundredpercent.HomeLink.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class TempSetFragment extends BaseFragment {
    final String tag = getClass().getSimpleName();
    Context context;
    Device device;
    AQuery query;
    /**
     * Set by a user drag in onProgressChanged and cleared in onStopTrackingTouch; while it is set,
     * RefreshTask skips fetching so a reply cannot move the thumbs under the user's finger.
     */
    boolean touched = false;
    private UdpSender statusListener = null;
    Boolean editing = false;
    /**
     * Static, so it is shared by every instance; onCreateView resets it to false, which selects
     * the external sensor's readings and trigger keys.
     */
    static Boolean internalMode = false;
    TempViewHolder views;
    ShapeDrawable thumbOne, thumbTwo;
    /**
     * True between sending the upper-trigger save and sending the lower-trigger save, so
     * SaveCallback knows whether a second request is still owed.
     */
    static Boolean pendingSave = false;

    /**
     * Each run posts itself again, so one post from onAttach or onResume starts a chain that
     * repeats until onPause removes it.
     */
    Runnable refreshTask = new RefreshTask(TempSetFragment.this);

    private Observer deviceListener = new StatusObserver(this);

    /**
     * One callback object serves both steps of the two-request save, and it tells them apart by
     * pendingSave.
     */
    AjaxCallback<JSONObject> saveCallback = new SaveCallback(this);

    // ============ Utils ============
    /**
     * Calculate a color of a temperature with designated pallet
     *
     * @param temp the temperature
     * @return color in ARGB build by Color.argb, 0 outside 0..120
     */
    private static int tempColor(int temp) {
        // Seek arc progress runs from 0 to 120, matching the two 60-wide bands below; any other
        // value keeps color 0, which has zero alpha and so gives a transparent thumb.
        int color = 0;

        // RGB components of the color stops, in this order: blue, yellow, red
        final int[] r = {42, 252, 252};
        final int[] g = {178, 255, 84};
        final int[] b = {255, 100, 91};
        float factor;

        // from blue to yellow
        if (temp >= 0 && temp <= 60) {
            // Example: temp 30 gives factor 0.5, so r = 42+105 = 147, g = 178+38 = 216 and b =
            // 255+(int)(-77.5) = 178.
            factor = temp / 60.f;
            color = Color.argb(255,
                    r[0] + (int) ((r[1] - r[0]) * factor),
                    g[0] + (int) ((g[1] - g[0]) * factor),
                    b[0] + (int) ((b[1] - b[0]) * factor));
        }

        // from yellow to red
        if (temp > 60 && temp <= 120) {
            // The factor falls from 1 at 60 to 0 at 120, so the color moves from yellow to red;
            // example: temp 90 gives factor 0.5, so r = 252, g = 84+85 = 169 and b = 91+4 = 95.
            factor = (120 - temp) / 60.f;
            color = Color.argb(255,
                    r[2] - (int) ((r[2] - r[1]) * factor),
                    g[2] - (int) ((g[2] - g[1]) * factor),
                    b[2] - (int) ((b[2] - b[1]) * factor));
        }
        return color;
    }

    /**
     * Fetches only when the network is up, the user is not dragging and the fragment is active; an
     * inactive fragment leaves edit mode instead.
     */
    private static final class RefreshTask implements Runnable {
        final TempSetFragment that;

        RefreshTask(TempSetFragment t) {
            that = t;
        }

        public final void run() {
            if (ApiClient.isNetworkAvailable(that.context)) {
                if (!that.touched && that.active) {
                    that.fetchTemps();
                }
                if (!that.active) {
                    that.setEditing(false);
                }
                // Removing before posting keeps a single pending copy, even when the task was also
                // scheduled from onResume or onAttach; without network nothing is reposted and the
                // chain stops until the next resume.
                AQUtility.removePost(that.refreshTask);
                AQUtility.postDelayed(that.refreshTask, 15000);
            }
        }
    }

    private static final class StatusObserver implements Observer {
        final TempSetFragment that;

        StatusObserver(TempSetFragment t) {
            that = t;
        }
    }

    /**
     * Handle the reply of saving a trigger temperature; after the upper bound
     * is saved, the lower bound is saved as well
     */
    private static final class SaveCallback extends AjaxCallback {
        final TempSetFragment that;

        SaveCallback(TempSetFragment t) {
            super();
            that = t;
        }

        @Override
        public final void callback(String url, Object json, AjaxStatus status) {
            JSONObject reply;
            reply = (JSONObject) json;
            try {
                if (ApiClient.checkResponse(reply)) {
                    // After the upper-trigger reply, pendingSave is still true, so the lower
                    // trigger is sent with this same callback; that second reply finds pendingSave
                    // false and shows the saved toast.
                    if (pendingSave) {
                        if (internalMode) {
                            ApiClient.setUserDependentData(that.query, that.device.id, "F_INTERNAL_TRIGGER_BELOW",
                                    Integer.toString(that.device.internalTriggerBelow), that.saveCallback);
                        } else {
                            ApiClient.setUserDependentData(that.query, that.device.id, "F_EXTERNAL_TRIGGER_BELOW",
                                    Integer.toString(that.device.externalTriggerBelow), that.saveCallback);
                        }
                    } else {
                        Toast.makeText(that.context, R.string.SettingSaved, Toast.LENGTH_SHORT).show();
                    }
                    // Cleared after the second request is sent, not after its reply, so the next
                    // successful reply ends the chain.
                    pendingSave = false;
                } else {
                    // A failed reply leaves pendingSave unchanged, so a later success may still
                    // send the lower trigger.
                    Toast.makeText(that.context, R.string.setFail, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // saving failed, nothing else to do
            } catch (Exception e) {
                // saving failed, nothing else to do
            }
        }
    }


    /**
     * Switches the button icon between tick and pen, and the arc only accepts touches while
     * editing.
     */
    private void setEditing(boolean doedit) {
        editing = doedit;
        if (editing) {
            views.editButton.setImageDrawable(this.getResources().getDrawable(R.drawable.tick_small));
        } else {
            views.editButton.setImageDrawable(this.getResources().getDrawable(R.drawable.pen_green));
        }
        views.seekArc.setEnabled(editing);
        // Each thumb is set again to its own current progress, so the values themselves do not
        // change.
        views.seekArc.setProgress(views.seekArc.getProgress(1), "1");
        views.seekArc.setProgress(views.seekArc.getProgress(2), "2");
    }

    /**
     * Asks the server for the device's fever data and passes the packed "F" value to showFever; a
     * bad reply falls back to a reading that shows N/A.
     */
    final void fetchTemps() {
        ApiClient.getDeviceFeverDetails(this.query, this.device.id, new AjaxCallback() {
            @Override
            public final void callback(String url, Object json, AjaxStatus status) {
                JSONObject reply;
                reply = (JSONObject) json;
                try {
                    if (ApiClient.checkResponse(reply)) {
                        JSONObject data = reply.getJSONObject("resData").getJSONObject("deviceFeverData");

                        int fever = data.getInt("F");
                        showFever(fever);
                    }
                } catch (Exception e) {
                    // fall back to 255 for both readings
                    showFever(2550255);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Store a fever reading (internal * 10000 + external) and show it on the UI thread
     */
    private void showFever(int fever) {
        // The value packs two readings as internal * 10000 + external; example: 650058 gives
        // internal 65 and external 58.
        TempSetFragment.this.device.internalReading = fever / 10000;
        TempSetFragment.this.device.externalReading = fever % 10000;

        // Writes to the views on the activity's UI thread.
        TempSetFragment.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {


                float temp, lower, upper;
                if (internalMode) {
                    // Stored values sit 40 above degrees Celsius, so 65 is shown as "25.0˚C"
                    // because temp is a float.
                    temp = TempSetFragment.this.device.internalReading - 40;
                    lower = TempSetFragment.this.device.internalTriggerBelow - 40;
                    upper = TempSetFragment.this.device.internalTriggerAbove - 40;
                } else {
                    temp = TempSetFragment.this.device.externalReading - 40;
                    lower = TempSetFragment.this.device.externalTriggerBelow - 40;
                    upper = TempSetFragment.this.device.externalTriggerAbove - 40;
                }

                TempSetFragment.this.views.tempText.setText(temp + "˚C");
                TempSetFragment.this.views.lowerText.setText(lower + "˚C");
                TempSetFragment.this.views.upperText.setText(upper + "˚C");
                // Thumb "2" is the upper trigger and thumb "1" the lower; these always take the
                // external triggers.
                TempSetFragment.this.views.seekArc.setProgress(TempSetFragment.this.device.externalTriggerAbove, "2");
                TempSetFragment.this.views.seekArc.setProgress(TempSetFragment.this.device.externalTriggerBelow, "1");

                // Raw readings above 240 are shown as N/A instead of a number.
                if (temp > 200)
                    TempSetFragment.this.views.tempText.setText("N/A");
            }
        });
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        root = inflater.inflate(R.layout.fragment_set_temp, container, false);
        context = getContext();
        query = new AQuery(context);
        internalMode = false;
        // Get device info
        device = DeviceManager.findDevice(getArguments().getString("deviceID"));

        views = new TempViewHolder(this);
        views.tempText = (TextView) root.findViewById(R.id.temp);
        views.lowerText = (TextView) root.findViewById(R.id.lower_bond);
        views.upperText = (TextView) root.findViewById(R.id.upper_bond);
        views.editButton = (ImageButton) root.findViewById(R.id.edit_Temp);
        views.seekArc = (DualSeekArc) root.findViewById(R.id.temp_DualSeekArc);

        // Starts with the thumbs at the ends of the 0..120 range until the stored triggers arrive.
        views.seekArc.setProgress(120, "2");
        views.seekArc.setProgress(0, "1");

        views.seekArc.setProgressWidth(41);
        views.seekArc.setArcWidth(40);
        views.seekArc.setEnabled(false);
        views.seekArc.setTouchInSide(true);

        // Set thumb here
        thumbOne = new ShapeDrawable(new OvalShape());
        thumbTwo = new ShapeDrawable(new OvalShape());

        thumbOne.setIntrinsicHeight(50);
        thumbOne.setIntrinsicWidth(50);
        // Bounds centred on the origin, 100 pixels wide, so the thumb is drawn around its position
        // on the arc.
        thumbOne.setBounds(new Rect(-50, -50, 50, 50));
        thumbTwo.setIntrinsicHeight(50);
        thumbTwo.setIntrinsicWidth(50);
        thumbTwo.setBounds(new Rect(-50, -50, 50, 50));

        // Each thumb is colored by its own progress through tempColor.
        thumbOne.getPaint().setColor(tempColor(views.seekArc.getProgress(1)));
        views.seekArc.setThumbDrawable(thumbOne, "1");

        thumbTwo.getPaint().setColor(tempColor(views.seekArc.getProgress(2)));
        views.seekArc.setThumbDrawable(thumbTwo, "2");

        views.seekArc.setOnSeekArcChangeListener(new SeekArcListener() {

            @Override
            public void onStopTrackingTouch() {
                // Copies both thumb positions into the device's external triggers before the upper
                // one is sent; pendingSave makes SaveCallback follow up with the lower one.
                device.externalTriggerBelow = views.seekArc.getProgress(1);
                device.externalTriggerAbove = views.seekArc.getProgress(2);
                pendingSave = true;
                if (internalMode) {
                    ApiClient.setUserDependentData(query, device.id, "F_INTERNAL_TRIGGER_ABOVE",
                            Integer.toString(device.internalTriggerAbove), saveCallback);
                } else {
                    ApiClient.setUserDependentData(query, device.id, "F_EXTERNAL_TRIGGER_ABOVE",
                            Integer.toString(device.externalTriggerAbove), saveCallback);
                }
                touched = false;
            }

            @Override
            public void onProgressChanged(boolean fromUser) {
                int prog1 = views.seekArc.getProgress(1);
                int prog2 = views.seekArc.getProgress(2);
                // Shows whole degrees with the Celsius sign character, using the same 40 offset as
                // the stored values.
                String lowerText = String.valueOf(prog1 - 40) + " " + '\u2103';
                String upperText = String.valueOf(prog2 - 40) + " " + '\u2103';
                views.lowerText.setText(lowerText);
                views.upperText.setText(upperText);

                thumbOne.getPaint().setColor(tempColor(views.seekArc.getProgress(1)));
                views.seekArc.setThumbDrawable(thumbOne, "1");
                thumbTwo.getPaint().setColor(tempColor(views.seekArc.getProgress(2)));
                views.seekArc.setThumbDrawable(thumbTwo, "2");

                // Only user drags block the refresh; changes made from code leave touched alone.
                if (fromUser) touched = true;
            }
        });

        views.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles edit mode; the first tap enables the arc.
                setEditing(!editing);
            }
        });
        // The reading and the stored triggers come from two separate requests, and each one
        // updates the labels when its reply arrives.
        fetchTemps();

        // Update gauge
        ApiClient.getUserDependentData(this.query, this.device.id, (AjaxCallback) new AjaxCallback() {
            @Override
            public void callback(String url, Object json, AjaxStatus status) {
                JSONObject reply;
                reply = (JSONObject) json;
                try {
                    reply.toString();
                    if (ApiClient.checkResponse(reply)) {
                        JSONObject data = reply.getJSONObject("resData");
                        // Type code "18" carries both sensors, "08" only the internal one and "14"
                        // only the external one; other codes leave the triggers unchanged.
                        if (TempSetFragment.this.device.typeCode.equals("18") ||
                                TempSetFragment.this.device.typeCode.equals("08")) {
                            TempSetFragment.this.device.internalTriggerBelow = data.getInt("F_INTERNAL_TRIGGER_BELOW");
                            TempSetFragment.this.device.internalTriggerAbove = data.getInt("F_INTERNAL_TRIGGER_ABOVE");
                        }
                        if (TempSetFragment.this.device.typeCode.equals("18") ||
                                TempSetFragment.this.device.typeCode.equals("14")) {
                            TempSetFragment.this.device.externalTriggerBelow = data.getInt("F_EXTERNAL_TRIGGER_BELOW");
                            TempSetFragment.this.device.externalTriggerAbove = data.getInt("F_EXTERNAL_TRIGGER_ABOVE");
                        }

                        // Same display as in showFever, except that this runs inside the request
                        // callback.
                        float temp, lower, upper;
                        if (internalMode) {
                            temp = TempSetFragment.this.device.internalReading - 40;
                            lower = TempSetFragment.this.device.internalTriggerBelow - 40;
                            upper = TempSetFragment.this.device.internalTriggerAbove - 40;
                        } else {
                            temp = TempSetFragment.this.device.externalReading - 40;
                            lower = TempSetFragment.this.device.externalTriggerBelow - 40;
                            upper = TempSetFragment.this.device.externalTriggerAbove - 40;
                        }
                        TempSetFragment.this.views.tempText.setText(temp + "˚C");

                        TempSetFragment.this.views.lowerText.setText(lower + "˚C");
                        TempSetFragment.this.views.upperText.setText(upper + "˚C");
                        TempSetFragment.this.views.seekArc.setProgress(TempSetFragment.this.device.externalTriggerAbove, "2");
                        TempSetFragment.this.views.seekArc.setProgress(TempSetFragment.this.device.externalTriggerBelow, "1");

                        if (temp > 200)
                            TempSetFragment.this.views.tempText.setText("N/A");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.progress(ProgressDialogs.create(this.context)));

        return root;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stops the refresh chain and leaves edit mode, so a dragged but unsaved arc goes back to
        // its read-only state.
        AQUtility.removePost(refreshTask);
        setEditing(false);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Starts the refresh chain 15 seconds after the fragment is attached.
        AQUtility.removePost(refreshTask);
        AQUtility.postDelayed(refreshTask, 15000);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Restarts the chain that onPause removed.
        AQUtility.removePost(refreshTask);
        AQUtility.postDelayed(refreshTask, 15000);
    }
}
