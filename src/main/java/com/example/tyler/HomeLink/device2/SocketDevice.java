package com.example.tyler.HomeLink.device2;

import android.content.Context;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.tyler.HomeLink.Activity.DeviceDetailActivity;
import com.example.tyler.HomeLink.common.ApiClient;

import hk.com.hundredpercent.HomeLink.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket device whose outlets are controlled by on/off status and timers.
 */
public final class SocketDevice extends Device
{
	public String note = null;

	/**
	 * Has no initializer because parse fills this list from the superclass constructor before this
	 * class's field initializers run. An initializer would reset it afterwards.
	 */
	public ArrayList<Schedule> subDevices;

	public SocketDevice(JSONObject args)
	{
		super(args);

		// Replaces the DeviceSensor value set by Device.
		deviceType = DeviceType.DeviceSocket;
	}

	// Static field setup --------------------------------------------------------------------------

	private static final int[] WEEKDAY_NAMES = {R.string.weekdays_sun_short, R.string.weekdays_mon_short, R.string.weekdays_tue_short, R.string.weekdays_wed_short, R.string.weekdays_thu_short, R.string.weekdays_fri_short, R.string.weekdays_sat_short};

	// Protected overrides and overloads -----------------------------------------------------------

	@Override
	public void parse(JSONObject args)
	{
		super.parse(args);

		// Reused and cleared on every parse, so the list always matches the current sub-device
		// count.
		if (subDevices == null)
			subDevices = new ArrayList<Schedule>();

		JSONObject subDeviceData = readObject(args, "subDevicesFeverData");
		subDevices.clear();

		Schedule sub;
		for (int i = 0; i < subDeviceCount; i++)
		{
			sub = new Schedule(this);
			// The name is hex, while the JSON key below is decimal. They agree for i below 10.
			sub.name = String.format("%02X", i);

			if (subDeviceData != null) {
				JSONObject subFeverData = readObject(subDeviceData, String.format("%02d", i));
				int onOff = readInt(subFeverData, "L"); // 0 = OFF, otherwise ON
				final JSONArray timerArray = readArray(subFeverData, "TIMERS");

				sub.status = (onOff == 0) ? OnOffStatus.DEVICE_STATUS_OFF : OnOffStatus.DEVICE_STATUS_ON;
				sub.load(timerArray);
			}
			else
			{
				// The sub-device data was missing.  Timer list is replaced by default entries.
				sub.load(null);
				String.format( "NexusWPDevice <%s> subDevicesFeverData is Empty", id);
			}
			subDevices.add(sub);
		}
	}

	/**
	 * Encode and update the timer intervals of this sub-device in the IoT cloud.
	 *
	 * Looks up the sub-device within subDevices with the given index number (zero based).
	 *
	 */
	public final void saveSubDeviceTimers(final Context context, AQuery aq, int index)
	{
		// Encode the ArrayList of TIMERS for transmission as a comma-delimited single String.
		String timerArray = Arrays.toString(subDevices.get(index).items.toArray() )
				.replace("[", "")  //remove the left bracket
				.replace("]", "")  //remove the right bracket
				.replace(" ", "");
		// Sends the items joined as "X,Y" under the sub-device name. context is captured so the
		// asynchronous callback can show the toast.
		ApiClient.setTimers( aq, id, subDevices.get(index).name, timerArray, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status)
			{
				super.callback(url, json, status);
				try {
					// A failed response and a JSONException both show the same failure toast. Only
					// success clears the detail screen's refresh state, and only when that screen
					// instance exists.
					if (!ApiClient.checkResponse(json) ) {
						Toast.makeText(context, R.string.set_timer_fail, Toast.LENGTH_LONG).show();
					}
					else if (DeviceDetailActivity.instance != null)
						DeviceDetailActivity.instance.setRefreshing(false);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, R.string.set_timer_fail, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
