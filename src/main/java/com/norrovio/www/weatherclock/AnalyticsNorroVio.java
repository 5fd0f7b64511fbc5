/*
 * Hands out analytics trackers from the Application object, creating each one on first request and
 * keeping it in a map so later calls with the same TrackerName get the same instance.
 */
package com.norrovio.www.weatherclock;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: hands out one analytics Tracker per TrackerName.
 */
public class AnalyticsNorroVio extends Application {

    private static final String PROPERTY_ID = "YOUR_ANALYTICS_PROPERTY_ID";

    public enum TrackerName {
        APP_TRACKER
    }

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so two threads asking at once cannot each build a tracker for the same name.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        }
        return mTrackers.get(trackerId);
    }
}
