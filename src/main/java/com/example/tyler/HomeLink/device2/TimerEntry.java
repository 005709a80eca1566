package com.example.tyler.HomeLink.device2;

/**
 * Timer interval of a sub-device, encoded as 12 uppercase hex characters:
 *    ID (2 chars), flags (2 chars), ON time (4 chars), OFF time (4 chars).
 * The most significant bit of the flags marks the entry as active.
 */
final public class TimerEntry
{
	public String id;
	public byte flags = 0;
	public TimeRange onTime = new TimeRange(this);
	public TimeRange offTime = new TimeRange(this);

	public TimerEntry() { }

	/**
	 *
	 * @param src String of 12 hex characters.
	 */
	public TimerEntry(String src)
	{
		id = src.substring(0, 2);
		// Stored as a signed byte, so "80" becomes -128. The %02X in toString prints it back as
		// "80".
		flags = (byte)(Integer.parseInt( src.substring(2,4), 16) & 0xFF);
		onTime = new TimeRange(this, src.substring(4,8));
		offTime = new TimeRange(this, src.substring(8,12));
	}

	/** Returns true only if the Most significant bit of the flags field is set. */
	public final boolean isActive() { return (flags & 0x80) == 0x80; }

	@Override
	public final String toString() {
		// Rebuilds the 12-character form the constructor reads, e.g. "0180061EFFFF" gives ID "01",
		// flags 0x80, ON 06:30 and OFF unset.
		return String.format("%s%02X%s%s", id, flags, onTime.toString(), offTime.toString() );
	}
}
