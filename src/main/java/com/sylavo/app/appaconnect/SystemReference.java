/*
 * Holds app-wide constants: date and time patterns with a fixed US locale for stored and file-name
 * dates, the content provider authority, the firmware list location and file name, and the keys of
 * the settings screen's preferences.
 */
package com.sylavo.app.appaconnect;

import java.util.Locale;

public class SystemReference {
    public static final Locale SQLITE_DATE_LOCALE = Locale.US;
    public static final String SQLITE_DATE_FORMAT = "EEE MMM dd HH:mm:ss z yyyy";
    /**
     * Underscores replace spaces and colons so the text fits in file names, and the year-first
     * order makes names sort by time.
     */
    public static final String SQLITE_FILENAME_DATE_FORMAT = "yyyy_MM_dd_HH_mm_ss";
    public static final String TIME_FORMAT = "HH:mm:ss";

    /**
     * The provider authority must match the one declared in the manifest.
     */
    public static String getProviderAuthority() {
        return "com.htitalia.app.htleakage.provider";
    }

    public static final String FIRMWARE_LIST_URL = "https://downloads.example/open?id=FIRMWARE_LIST_ID";
    public static final String FIRMWARE_LIST_NAME = "firmware.xml";

    //Settings
    public static final String PREF_RECONNECTION = "reconnection_preference";
    public static final String PREF_RECORD_EVERY = "record_every_listpref";
    public static final String PREF_REFRESH_SPEED = "refresh_speed_listpref";

}
