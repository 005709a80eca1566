package com.example.tyler.HomeLink.device2;

/**
 * Entry of a device's "not_in_alert" list, encoded as 12 uppercase hex characters:
 *    ID (2 chars), flags (2 chars), start time (4 chars), end time (4 chars).
 * The most significant bit of the flags marks the entry as active.
 */
final public class AlertEntry
{
	public String id;
	public byte flags = 0;
	public TimeOfDay onTime = new TimeOfDay(this);
	public TimeOfDay offTime = new TimeOfDay(this);

	public AlertEntry() {}

	public AlertEntry(String entry)
	{
		id = entry.substring(0, 2);
		// Stored as a signed byte, e.g. "80" becomes -128. isActive masks with 0x80, so it still
		// reads the top bit.
		flags = (byte)(Integer.parseInt(entry.substring(2,4), 16) & 0xFF);
		onTime = new TimeOfDay(this, entry.substring(4,8));
		offTime = new TimeOfDay(this, entry.substring(8,12));
	}

	/** Returns true only if the Most significant bit of the flags field is set. */
	public final boolean isActive() { return (flags & 0x80) == 0x80; }

	@Override
	public final String toString() {
		// Reverse of the parsing constructor. saveAlerts joins these strings with commas.
		return String.format("%s%02X%s%s", id, flags, onTime.toString(), offTime.toString() );
	}
}
