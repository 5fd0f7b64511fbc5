package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics, whose library is not served here: makes Trackers that only log.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The library's trackers send hits; these only log.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
