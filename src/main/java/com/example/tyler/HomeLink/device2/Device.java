package com.example.tyler.HomeLink.device2;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.tyler.HomeLink.common.ApiClient;

import hk.com.hundredpercent.HomeLink.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for devices parsed from JSON data.
 */
public class Device
{
	/**
	 * Computed once when the class loads. Cached device pictures live here under names derived
	 * from picUrl.
	 */
	static final String PIC_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.HomeLink/pic/";

	public DeviceType deviceType;
	public ActionType category;
	public int kind;

	public String id;
	public String type;
	public String typeCode = "";  // two-char hex.  extracted from ID string.
	public String title;
	public String version;
	public String time;
	public boolean dst; 	// daylight saving time
	public String timezone;	// hours from UTC, e.g. "8.000000"; read by the scheduler pages from the fever data
	public int externalReading;		// external temperature + 40, from the fever data (F % 10000)

	public Integer sequence;
	public OnOffStatus status;
    public boolean change;
    public boolean lost;
	public ArrayList<AlertEntry> alertEntries; // Entries of 12 hex chars each:  ID, flags, start time, end time

	public boolean alertActive;

	public boolean localAlarm;

	public int category_id;
	public boolean batteryLow;
	public int sensitivity;
	public int internalReading;	// internal temperature + 40, from the fever data (F / 10000)

	public int features;
	public boolean feature1;
	public boolean feature2;
	public boolean feature3;
	public int sensitivityLevels;
	public int subDeviceCount; // Number of sub-devices

	public String picUrl;
	public Bitmap picture = null;
	public String picPath = null;
	public int internalTriggerBelow = 0;
	public int internalTriggerAbove = 120;
	public int externalTriggerBelow = 0;
	public int externalTriggerAbove = 120;
    private boolean usesDefaultPic = false;

	public boolean selected;
	public ValueAnimator animator = null;
	public ValueAnimator.AnimatorUpdateListener animatorListener = null;

	/*******************************************************************************************************************

	   P  U  B  L  I  C   /   P  A  C  K  A  G  E   /   I  N  I  T  I  A  L  I  Z  A  T  I  O  N

	 ******************************************************************************************************************/

	public Device(JSONObject args)
	{
		id = readString(args, "id");
		type = readString(args, "type");
		// typeCode is the two characters at positions 5 and 6 of the ID, e.g. "ABCDE04XYZ" gives
		// "04". It stays empty when the ID is shorter than 7 characters.
		if (id.length() >= 7)
			typeCode = id.substring(5, 7);// Parse sensor type from the device ID

		// Subclasses overwrite deviceType after this constructor returns. category selects the
		// icon set used by getStatusIcon.
		deviceType = DeviceType.DeviceSensor;
		switch (typeCode) {
			case "18":
				category = ActionType.PLAIN;
				break;
			case "08":
				category = ActionType.PLAIN;
				break;
			case "10":
				category = ActionType.SENSITIVITY;
				break;
			case "09":
				category = ActionType.DELAY;
				break;
			case "14":
				category = ActionType.PLAIN;
				break;
			case "04":
				category = ActionType.SENSITIVITY;
				break;
			default:
				category = ActionType.OTHER;
				break;
		}
		// parse runs inside the constructor, so a subclass override of parse runs before that
		// subclass's own field initializers.
		parse(args);
	}

	/*******************************************************************************************************************

	   P  U  B  L  I  C   /   P  R  O  T  E  C  T  E  D   /   F  U  N  C  T  I  O  N  S

	 ******************************************************************************************************************/

	/**
	 * Parse (strings of hex values of 12 items (flags, times).
	 * Each item has three sections: 2-Hex chars for on/off flags.  4-hex chars of ON_TIME, then 4-hex of OFF_TIME.
	 *
	 * @param data String of comma-separated hex values.
	 * @return ArrayList of AlertEntry objects, each containing flags value, ON/OFF time values.
	 */
	private ArrayList<AlertEntry> parseAlerts(String data)
	{
		// Null input, or any item not exactly 12 characters long, discards every parsed entry and
		// returns four defaults instead. Non-hex characters throw NumberFormatException, which
		// takes the same default path. An empty string splits into one empty item, so it also
		// yields the defaults.
		ArrayList<AlertEntry> result = new ArrayList<>();
		int i;
		try
		{
			if (data != null)
			{
				// If valid, return list of AlertEntry objects.
				String[] items = data.split(",");
				for (i = 0; i < items.length; i++)
				{
					try
					{
						String line = items[i];
						if ( line.length() == 12 )
							result.add( new AlertEntry(line) );
						else
						{
							result.clear();
							throw new Exception();
						}
					}
					catch (JSONException e)
					{
						// Ignore this one and continue parsing data
					}
				}
				// Set alertActive if ANY entries are active.
				alertActive = false;
				// alertActive ends up true if at least one entry has the top flag bit set.
				for (AlertEntry timer : result)
					alertActive |= timer.isActive();
			}
			else
				throw new Exception();
		}
		catch (Exception e)
		{
			// Provide default entries for 4 items.
			result.clear();
			AlertEntry item;
			// Default IDs are "00" to "03" and the flags are 0, so none of these entries is
			// active.
			for (i = 0; i < 4; i++)
			{
				item = new AlertEntry();
				item.id = String.format("%02X", i);
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Convenience method: Read a String value from the given JSON object.
	 * If not found or invalid path, substitutes an empty String.
	 *
	 * @param parent The parent JSONOBject containing the desired data.
	 * @param name   Property name within the parent object.
	 * @return parsed String value.
	 */
	private String readString(JSONObject parent, String name)
	{
		// Never returns null. A missing property gives "", so callers can chain equalsIgnoreCase
		// directly.
		String v = "";
		try
		{
			v = parent.getString(name);
		}
		catch (JSONException e)
		{
			// Property is missing from the device.
			new StringBuilder( "DeviceID: " ).append( id ).append( "  Input JSON missing property: " ).append( name );
		}
		return v;
	}

	/**
	 * Convenience method: Read Boolean value from the given JSON object.
	 * If not found or not Boolean, substitutes false.
	 *
	 * @return boolean value.
	 */
	private boolean readBoolean(JSONObject parent, String name)
	{
		boolean v = false;
		try
		{
			v = parent.getBoolean(name);
		}
		catch (JSONException e)
		{
			// Property is missing from the device, or is of wrong data type
			new StringBuilder("DeviceID: ").append(id).append("  Input JSON missing property or not Boolean: ").append(name);
		}
		return v;
	}

	/*******************************************************************************************************************

	   P  U  B  L  I  C   /   U  T  I  L  I  T  Y   /   M  E  T  H  O  D  S

	 ******************************************************************************************************************/

	public final int getIconRes() {
		int[] icons;
		switch (typeCode) {
			case "06":
				icons = ICONS_06_WHITE;
				break;
			case "07":
				icons = ICONS_07_WHITE;
				break;
			default:
				icons = ICONS_04_WHITE;
		}
		// Indexed by OnOffStatus ordinal: ON is 0, OFF is 1, Disable is 2. Each icon array must
		// list its three drawables in that order.
		return icons[status.ordinal()];
	}

	public static final int[] ICONS_04 = { R.drawable.list_04_on, R.drawable.list_04_on, R.drawable.list_04_off };

	public static final int[] ICONS_06 = {R.drawable.list_06_open, R.drawable.list_06_on, R.drawable.list_06_off};

	public static final int[] ICONS_07 = {R.drawable.list_07_open, R.drawable.list_07_on, R.drawable.list_07_off};

	private static final int[] ICONS_04_WHITE = { R.drawable.list_04_on_white, R.drawable.list_04_on_white, R.drawable.list_04_off_white };
	private static final int[] ICONS_06_WHITE = {R.drawable.list_06_open_white, R.drawable.list_06_on_white, R.drawable.list_06_off_white};
	private static final int[] ICONS_07_WHITE = {R.drawable.list_07_open_white, R.drawable.list_07_on_white, R.drawable.list_07_off_white};


	private static final int[] SENSE_2_ICONS =
			{
					R.drawable.button_sense_hi,
					R.drawable.button_sense_low
			};

	private static final int[] SENSE_3_ICONS =
			{
					R.drawable.button_sense_hi,
					R.drawable.button_sense_mid,
					R.drawable.button_sense_low
			};

	private static final int[] WT09_ICONS =
			{
					R.drawable.wt09_0_min,
					R.drawable.wt09_15_min,
					R.drawable.wt09_45_min
			};

	public final int getStatusIcon()
	{
		// Clamps an out-of-range sensitivity to the last level and stores it back, e.g. 3 levels
		// and sensitivity 5 gives 2. There is no clamp when sensitivityLevels is 0.
		if ( sensitivity >= sensitivityLevels )
			if (sensitivityLevels != 0)
				sensitivity = sensitivityLevels - 1;
		int[] icons;
		switch (category)
		{
			case DELAY:
				icons = WT09_ICONS;
				break;

			case SENSITIVITY:
				// Exactly 2 levels uses the two-icon set. Every other count uses the three-icon
				// set.
				icons = sensitivityLevels == 2 ? SENSE_2_ICONS : SENSE_3_ICONS;
				break;

			default:
				// Other categories get a one-element array holding resource ID 0.
				icons = new int[] {0};
				break;
		}

		return icons[Math.min(sensitivity, icons.length - 1)];
	}

	/**
	 * Convenience method: Read JSONArray child object from given JSON object.
	 * If not found or invalid path, returns null.
	 *
	 * @param parent The parent JSON object containing the desired data.
	 * @param name   Array object name within the parent JSON object.
	 * @return JSONArray object, or null if not found.
	 */
	protected final JSONArray readArray(JSONObject parent, String name)
	{
		JSONArray a = null;
		try
		{
			a = parent.getJSONArray(name);
		}
		catch (JSONException e)
		{
			// Property is missing from the device.
			new StringBuilder("DeviceID: ").append(id).append("  Input JSON missing property or not JSONArray: ").append(name);
		}
		return a;
	}

	/**
	 * Convenience method: Read an int value from the given JSON object.
	 * If not found or invalid path, substitutes a default value of zero.
	 *
	 * @param parent The parent JSONObject containing the desired data.
	 * @param name   Property name within the parent object.
	 * @return parsed int value.
	 */
	protected final int readInt(JSONObject parent, String name)
	{
		// A missing or non-integer value gives 0, so a missing "seq" becomes sequence 0 rather
		// than null.
		int v = 0;
		try
		{
			v = parent.getInt(name);
		}
		catch (JSONException e)
		{
			// Property is missing from the device.
			new StringBuilder("DeviceID: ").append(id).append("  Input JSON missing property or not Integer: ").append(name);
		}
		return v;
	}

	/**
	 * Convenience method:
	 * Read JSONObject child object from given JSON object.
	 * If not found or invalid path, returns null.
	 * @param parent The parent JSON object containing the desired data.
	 * @param name   Object name within the parent JSON object.
	 * @return JSONObject, or null if not found.
	 */
	protected final JSONObject readObject(JSONObject parent, String name)
	{
		JSONObject v = null;
		try
		{
			v = parent.getJSONObject(name);
		}
		catch (JSONException e)
		{
			// Property is missing from the device.
			new StringBuilder( "DeviceID: " ).append( id ).append( "  Input JSON missing property or not JSONObject: " ).append( name );
		}
		return v;
	}

	final public void saveAlerts(AQuery aq) {
		// Arrays.toString gives "[X, Y]". Stripping the brackets and spaces leaves "X,Y", the
		// comma-separated form parseAlerts reads. An empty list sends "".
		String alertData = Arrays.toString(alertEntries.toArray() )
				.replace("[", "")  //remove the left bracket
				.replace("]", "")  //remove the right bracket
				.replace(" ", "")
				;
		// The callback runs asynchronously. Response errors are only printed.
		ApiClient.setNotInAlert( aq, id, alertData, new AjaxCallback<JSONObject>() {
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

	/*******************************************************************************************************************

	   O  V  E  R  R  I  D  E  N   /   O  V  E  R  L  O  A  D  E  D

	 ******************************************************************************************************************/

	public void parse(JSONObject args)
	{
		// Called from the constructor and possibly again later. picture is only decoded while
		// still null, so a re-parse keeps an existing bitmap.
		title = readString(args, "title");
		time = readString(args, "time");
		picUrl = readString(args, "picUrl");
		version = readString(args, "version");

		batteryLow = readString(args, "battery").equalsIgnoreCase("low");
		localAlarm = readString(args, "localalarm").equalsIgnoreCase("enable");
		sequence = readInt(args, "seq");

		// "scode" sets ON or OFF first. A "status" of "disable" then overrides either, so these
		// two lines must stay in this order.
		status = readString(args, "scode").equalsIgnoreCase("on") ? OnOffStatus.DEVICE_STATUS_ON : OnOffStatus.DEVICE_STATUS_OFF;
		status = readString(args, "status").equalsIgnoreCase("disable") ? OnOffStatus.DEVICE_STATUS_Disable : status;
		change = readString(args, "change").equalsIgnoreCase("change");
		lost   = readBoolean(args, "is_lost");
		sensitivity = readInt(args, "sensitivity");

		alertEntries = parseAlerts( readString(args, "not_in_alert") );
		dst = readBoolean(args, "dst");

		try {
			// "features" is hex. A missing or invalid value gives 0, and so does anything above
			// 7FFFFFFF, because it does not fit in an int.
			features = Integer.parseInt( readString(args, "features"), 16 );
		}
		catch (Exception e) {
			features = 0;
		}

		feature1 = (features & 1) > 0;
		feature2 = (features & 2) > 0;
		feature3 = (features & 4) > 0;

		// Bits 26 to 28 hold the level count, e.g. features "0C000000" gives 3.
		sensitivityLevels = (features & 0x1C000000) >> 26;
		// Bits 29 to 31 hold the sub-device count, e.g. "40000000" gives 2. For non-negative
		// features, bit 31 is clear, so the count is 0 to 3.
		subDeviceCount = (features & 0xE0000000) >> 29;

		// Generate a local path + filename for this image, where
		// all special characters are replaced by (_) so path can exist
		// as a file on the device.
		String filename = PIC_DIR
				+ picUrl.replace("/","_")
						.replace("?", "_")
						.replace("=","_");
		// E.g. picUrl "img/a.png?v=2" becomes PIC_DIR + "img_a.png_v_2".
		File file = new File( filename );

		if (file.exists()) {
			if (picture == null)
				picture = BitmapFactory.decodeFile( filename );
		}
		else if (picUrl.contains("default"))
		{
			usesDefaultPic = true;
		}
		else
		{
			// Runs on a background thread and assigns picture from there, so picture can still be
			// null right after parse returns. The PNG written here is decoded from disk on the
			// next parse.
			AsyncTask<String, Void, String> downloadPictureTask = new AsyncTask <String, Void, String>() {
				@Override
				protected String doInBackground(String[] params) {
					URL url = null;
					InputStream input = null;
					OutputStream output = null;
					try {
						File dir = new File( PIC_DIR );
						if ( !dir.exists() )
							dir.mkdirs();

						// picUrl is appended as a path relative to the cloud host.
						url = new URL("https://app.device-cloud.example/" + picUrl);
						input = url.openStream();

						picture = BitmapFactory.decodeStream(input);
						if (picture == null)
							return null;
						output = new FileOutputStream( filename );
						try
						{
							picture.compress(Bitmap.CompressFormat.PNG, 100, output);
						}
						finally
						{
							// Closes the file even if compress throws.
							output.close();
						}
					}
					catch (MalformedURLException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					finally {
						try {
							if (input != null)
								input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return null;
				}
			};
			downloadPictureTask.execute();
		}
	}




	@Override
	public String toString() {
		return String.format("<%s>  ID: %s  ver: %s  Status: %s  Change: %s",
				title, id, version, status, change);
	}
}
