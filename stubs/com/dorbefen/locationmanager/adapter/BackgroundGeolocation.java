// Stand-in for the background-geolocation plugin's library, a device service that is not rebuilt
// here: only the event names that the app's headless task compares against.
package com.dorbefen.locationmanager.adapter;

public class BackgroundGeolocation {
    public static final String EVENT_TERMINATE = "terminate";
    public static final String EVENT_HTTP = "http";
    public static final String EVENT_BOOT = "boot";
    public static final String EVENT_POWERSAVECHANGE = "powersavechange";
}
