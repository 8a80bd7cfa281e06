/*
 * Stand-in for Firebase Analytics (not served here): each event goes to the log with its values.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    public static class Param {
        public static final String ITEM_ID = "item_id";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * A null params throws here, whereas Firebase accepts null for an event without parameters.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder values = new StringBuilder();
        for (String key : params.keySet())
            values.append(' ').append(key).append('=').append(params.get(key));
        Log.i("FirebaseAnalytics", "event " + name + values);
    }
}
