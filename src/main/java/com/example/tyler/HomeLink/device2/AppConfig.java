/*
 * Process-wide settings held as public static strings that any class may read or overwrite, plus a
 * helper that encodes the default time zone's standard offset as four hex digits.
 */
package com.example.tyler.HomeLink.device2;

import java.util.TimeZone;

public final class AppConfig {
    /**
     * Starts empty; every ApiClient call in DeviceManager passes sessionToken.
     */
    public static String sessionToken = "";
    public static String userName = "";
    public static String deviceToken = "";
    public static String serverToken = "";

    public static String modelCode = "107";
    public static String productCode = "A000A";
    public static String wifiHelpUrl = "http://vendor.example/wifi_setup.html";
    public static String manualDownloadUrl = "http://vendor.example/support/downloads/MPUW1801_App.pdf";
    public static String homePageUrl = "http://vendor.example/wifi_setup.html";
    public static String serverUrl = "";

    // Hours (sign in bit 7) and minutes of the default time zone's raw offset, as hex.
    public static String timezoneOffsetHex () {
        TimeZone defaultTimeZone = TimeZone.getDefault();
        // getRawOffset is in milliseconds and ignores daylight saving, so this gives seconds of
        // standard offset.
        int rawOffset = defaultTimeZone.getRawOffset() / 1000;
        // Integer division already truncates, so this is the offset's size in whole minutes.
        int offsetFloorTotal = (int) Math.floor(Math.abs(rawOffset) / 60);
        int offsetHour = (int) Math.floor(offsetFloorTotal / 60);
        // Example: UTC-5:30 gives -19800 s, 330 minutes, hour 5 and minutes 30; the sign bit then
        // makes the hour 0x85, so the result is "851E". UTC+8 gives "0800".
        int offsetMinutes = (offsetFloorTotal - offsetHour * 60) & 0xff;
        if (rawOffset < 0) {
            offsetHour |= 0x80;
        }
        offsetHour = offsetHour & 0xff;
        return String.format("%02X%02X", offsetHour, offsetMinutes);
    }
}
