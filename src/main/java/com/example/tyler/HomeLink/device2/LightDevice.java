package com.example.tyler.HomeLink.device2;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.tyler.HomeLink.common.ApiClient;

import hk.com.hundredpercent.HomeLink.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LightDevice extends Device
{
	public String note = null;

	/**
	 * Has no initializer because the superclass constructor calls parse, which fills this list
	 * before this class's field initializers run. An initializer would reset the list after
	 * parsing.
	 */
	public ArrayList<LightSubDevice> subDevices;

	public LightDevice(JSONObject args)
	{
		super(args);

		// Runs after parse has already completed inside super(args).
		deviceType = DeviceType.DeviceLight;

		int value;
		switch (typeCode) {
			case "21":
				value = LightKind.whiteKind;
				break;
			case "22":
				value = LightKind.colorKind;
				break;
			default:
				value = LightKind.OTHER;
				break;
		}

		kind = value;
	}

	private static final int[] WEEKDAY_NAMES = {R.string.weekdays_sun_short, R.string.weekdays_mon_short, R.string.weekdays_tue_short, R.string.weekdays_wed_short, R.string.weekdays_thu_short, R.string.weekdays_fri_short, R.string.weekdays_sat_short};

	@Override
	public void parse(JSONObject args)
	{
		super.parse(args);

		// The same list is reused on later parse calls and cleared, so re-parsing replaces the
		// sub-devices rather than appending to them.
		if (subDevices == null)
			subDevices = new ArrayList<LightSubDevice>();

		JSONObject subDeviceData = readObject(args, "subDevicesFeverData");
		subDevices.clear();

		LightSubDevice sub;
		// The count comes from the features bits, so a count of 0 leaves the list empty.
		for (int i = 0; i < subDeviceCount; i++)
		{
			sub = new LightSubDevice(this);
			// The index is hex, while the JSON key below is decimal. They match for i below 10,
			// which covers every count the three feature bits allow.
			sub.index = String.format("%02X", i);

			if (subDeviceData != null) {
				JSONObject subFeverData = readObject(subDeviceData, String.format("%02d", i));
				int onOff = readInt(subFeverData, "L"); // 0 = OFF, otherwise ON
				final JSONArray timerArray = readArray(subFeverData, "TIMERS");

				sub.status = (onOff == 0) ? OnOffStatus.DEVICE_STATUS_OFF : OnOffStatus.DEVICE_STATUS_ON;
				sub.parseTimers(timerArray);
			}
			else
			{
				// The sub-device data was missing.  Timer list is replaced by four default entries.
				sub.parseTimers(null);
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
	public final void saveSubDeviceTimers(AQuery aq, int index)
	{
		// Encode the ArrayList of TIMERS for transmission as a comma-delimited single String.
		String timerArray = Arrays.toString(subDevices.get(index).timers.toArray() )
				.replace("[", "")  //remove the left bracket
				.replace("]", "")  //remove the right bracket
				.replace(" ", "");
		// Timers are joined as "X,Y", the same way as Device.saveAlerts. index must be a valid
		// position in subDevices.
		ApiClient.setTimers( aq, id, subDevices.get(index).index, timerArray, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status)
			{
				super.callback(url, json, status);
				try {
					ApiClient.checkResponse(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
