/*
 * Stand-in for Google Analytics (Play services, not served here): hands out trackers whose hits go
 * to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        Log.i("GoogleAnalytics", "newTracker " + trackingId);
        return new Tracker(trackingId);
    }
}
