/*
 * Stand-in for Vungle (not served here): initialises, fills a placement on load and plays it,
 * telling the callbacks on the main looper. Loading before initialisation fails with code 9.
 */
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

public final class Vungle {
    private static final String TAG = "Vungle";
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> loaded = new HashSet<String>();
    private static boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Here init always succeeds, whatever the app id; Vungle calls onError when initialisation
     * fails.
     */
    public static void init(String appId, Context context, final InitCallback callback, VungleSettings settings) {
        Log.i(TAG, "init " + appId + " " + settings);
        main.post(new Runnable() {
            public void run() {
                initialized = true;
                Log.i(TAG, "initialized");
                callback.onSuccess();
            }
        });
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        Log.i(TAG, "loadAd " + placementId);
        main.post(new Runnable() {
            public void run() {
                if (!initialized) {
                    callback.onError(placementId, new VungleException(9));
                    return;
                }
                loaded.add(placementId);
                Log.i(TAG, "loaded " + placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        final boolean filled = loaded.remove(placementId);
        Log.i(TAG, "playAd " + placementId + " filled=" + filled);
        main.post(new Runnable() {
            public void run() {
                if (!filled) {
                    callback.onError(placementId, new VungleException(initialized ? 10 : 9));
                    return;
                }
                // Nothing plays here: start and a completed end come back to back, unlike Vungle.
                callback.onAdStart(placementId);
                callback.onAdEnd(placementId, true, false);
            }
        });
    }
}
