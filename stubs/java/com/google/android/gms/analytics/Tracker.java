package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics Tracker: send logs the hit with the current screen name and does
 * nothing more.
 */
public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs; the library dispatches the hit.
     */
    public void send(Map<String, String> params) {
        Log.i("Analytics", trackingId + " " + screenName + " " + params);
    }
}
