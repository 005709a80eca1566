package com.example.tyler.HomeLink.device2;

/** Time struct to define start/stop intervals for each timed action.
 *  Two bytes each, expressed as two-char hex values for hour and minute.
 *  Values above 60 (such as 0xFF) represent an invalid or disabled value (time window not defined).
 */
final public class TimeRange
{
	final TimerEntry owner;
	public int hour;
	public int minute;

	public TimeRange(TimerEntry parent) { owner = parent; hour = -1; minute = -1; }

	public TimeRange(TimerEntry parent, String src) {
		owner = parent;
		// Both fields are hex, e.g. "061E" gives hour 6 and minute 30.
		hour = Integer.parseInt( src.substring(0,2), 16 );
		minute = Integer.parseInt( src.substring(2,4), 16 );
		// Values above 60 become -1, e.g. "FF" (255) gives -1. A value of 60 itself is kept.
		if (hour > 60) hour = -1;
		if (minute > 60) minute = -1;
	}

	public final String toTimeString() { return String.format("%s:%s",
			hour < 0 ? "--" : String.format("%02d", hour),
			minute < 0 ? "--" : String.format("%02d", minute)); }  // "--:--"   or  "03:45"

	@Override
	final public String toString()
	{
		// -1 is written back as "FF", so an unset time round-trips as "FFFF".
		return String.format("%s%s", hour < 0 ? "FF" : String.format("%02X", hour), minute < 0 ? "FF" : String.format("%02X", minute) );  // "FF", "0A"
	}

}
