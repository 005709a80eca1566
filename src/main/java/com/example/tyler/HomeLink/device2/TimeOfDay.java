/*
 * Holds an hour and minute read from and written back to four hex digits, with -1 marking an unset
 * part. For example, "0A1E" parses to 10 and 30, shown as "10:30" and written back as "0A1E". An
 * unset part shows as "--" and is written back as "FF".
 */
package com.example.tyler.HomeLink.device2;

public final class TimeOfDay {
    final AlertEntry item;
    public int hour;
    public int minute;

    public TimeOfDay(final AlertEntry item) {
        this.item = item;
        this.hour = -1;
        this.minute = -1;
    }

    public TimeOfDay(final AlertEntry item, final String s) {
        this.item = item;
        // Both fields are base-16, two digits each. "FF" parses to 255, which the checks below
        // turn into -1.
        this.hour = Integer.parseInt(s.substring(0, 2), 16);
        this.minute = Integer.parseInt(s.substring(2, 4), 16);
        if (this.hour > 60) {
            this.hour = -1;
        }
        if (this.minute > 60) {
            this.minute = -1;
        }
    }

    public final String toTimeString() {
        CharSequence hourText;
        if (this.hour < 0) {
            hourText = "--";
        }
        else {
            hourText = String.format("%02d", this.hour);
        }
        CharSequence minuteText;
        if (this.minute < 0) {
            minuteText = "--";
        }
        else {
            minuteText = String.format("%02d", this.minute);
        }
        return String.format("%s:%s", hourText, minuteText);
    }

    @Override
    public final String toString() {
        CharSequence hourText;
        if (this.hour < 0) {
            hourText = "FF";
        }
        else {
            hourText = String.format("%02X", this.hour);
        }
        CharSequence minuteText;
        if (this.minute < 0) {
            minuteText = "FF";
        }
        else {
            minuteText = String.format("%02X", this.minute);
        }
        // Round trip: a -1 hour with minute 5 gives "FF05".
        return String.format("%s%s", hourText, minuteText);
    }
}
