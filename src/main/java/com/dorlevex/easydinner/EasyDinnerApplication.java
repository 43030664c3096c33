/*
 * Keeps one analytics tracker per TrackerName for the application's lifetime, made on the first
 * getTracker call and reused after that.
 */
package com.dorlevex.easydinner;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Holds the analytics trackers, one for each TrackerName, made on first use.
 */
public class EasyDinnerApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized, so simultaneous first calls still create a single tracker; every name gets the
     * same property ID.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(Constants.GA_PROPERTY_ID));
        }
        return mTrackers.get(trackerId);
    }
}
