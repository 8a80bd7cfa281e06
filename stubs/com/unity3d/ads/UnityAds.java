/*
 * Stand-in for Unity Ads (not served here): initialises, fills a placement on load and plays it on
 * show, telling the registered listeners on the main looper.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class UnityAds {
    private static final String TAG = "UnityAds";

    /**
     * Unity Ads also has ERROR and SKIPPED; this stub only ever finishes COMPLETED.
     */
    public enum FinishState { COMPLETED }

    public enum UnityAdsError { SHOW_ERROR }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<IUnityAdsListener> listeners = new LinkedHashSet<IUnityAdsListener>();
    private static final Set<String> ready = new HashSet<String>();
    private static boolean initialized = false;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        Log.i(TAG, "initialize " + gameId);
        listeners.add(listener);
        main.post(new Runnable() {
            public void run() {
                initialized = true;
                Log.i(TAG, "initialized");
            }
        });
    }

    public static void addListener(IUnityAdsListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(IUnityAdsListener listener) {
        listeners.remove(listener);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    public static void load(final String placementId) {
        Log.i(TAG, "load " + placementId);
        main.post(new Runnable() {
            public void run() {
                ready.add(placementId);
                Log.i(TAG, "ready " + placementId);
                for (IUnityAdsListener l : new HashSet<IUnityAdsListener>(listeners))
                    l.onUnityAdsReady(placementId);
            }
        });
    }

    public static void show(Activity activity, final String placementId) {
        final boolean filled = ready.remove(placementId);
        Log.i(TAG, "show " + placementId + " filled=" + filled);
        main.post(new Runnable() {
            public void run() {
                for (IUnityAdsListener l : new HashSet<IUnityAdsListener>(listeners)) {
                    if (!filled) {
                        l.onUnityAdsError(UnityAdsError.SHOW_ERROR, "no ad for " + placementId);
                        continue;
                    }
                    // No video plays here: start and finish come back to back, where Unity Ads
                    // finishes after playback.
                    l.onUnityAdsStart(placementId);
                    l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                }
            }
        });
    }
}
