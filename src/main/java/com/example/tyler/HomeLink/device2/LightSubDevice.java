package com.example.tyler.HomeLink.device2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sub-device of a LightDevice, with its on/off status and timer entries.
 */
public final class LightSubDevice
{
	final LightDevice owner;
	public String index;
	public OnOffStatus status;

	public boolean hasAlert; // Set if ANY timer entry is active

	public ArrayList<TimerEntry> timers; // Entries of 12 hex chars each:  ID, flags, ON time, OFF time
	public ArrayList<String> labels;

	public LightSubDevice(LightDevice parent)
	{
		owner = parent;
		timers = new ArrayList<TimerEntry>();
		labels = new ArrayList<String>();
	}

	/**
	 * Parse the array of timer entries found within each sub-device's data.
	 * @param timerArray Array of strings of timer entries, each a 3-group hex-encoded value of flags and time-of-day values.
	 *                   If null, populate sub-device timer list with four default values having "FF" entries.
	 *
	 */
	public final void parseTimers(JSONArray timerArray)
	{
		TimerEntry entry;
		int i;

		// Cleared first, so repeated calls replace the timers rather than append to them.
		timers.clear();
		try
		{
			if (timerArray != null)
			{
				// If valid, return list of TimerEntry objects.
				for (i = 0; i < timerArray.length(); i++)
				{
					try
					{
						String line = timerArray.getString(i);
						// One element of the wrong length discards all timers and falls through to
						// the defaults. Non-hex content does the same through
						// NumberFormatException. Only a JSONException skips a single element.
						if ( line.length() == 12 )
							timers.add( new TimerEntry(line) );
						else
						{
							timers.clear();
							throw new Exception();
						}
					}
					catch (JSONException e)
					{
						// Ignore this one and continue parsing data
					}
				}
				// Set hasAlert if ANY Timer entries are active.
				hasAlert = false;
				for (TimerEntry timer : timers)
					hasAlert |= timer.isActive();
			}
			else
				throw new Exception();
		}
		catch (Exception e)
		{
			// Provide default entries for 4 items.
			timers.clear();
			for (i = 0; i < 4; i++)
			{
				// Default IDs are "00" to "03" with flags 0 and unset times, so each one
				// serializes as "0000FFFFFFFF" and is inactive.
				entry = new TimerEntry();
				entry.id = String.format("%02X", i);
				timers.add(entry);
			}
		}
	}

	@Override
	public final String toString()
	{
		// Writes one timer per line, and the result starts with a newline.
		String result = "\n";
		for (TimerEntry timer : timers)
			result += (timer.toString() + "\n");
		return result;
	}
}
