/*
 * Stand-in for Google Mobile Ads' rewarded video: a load fills, and a show opens, starts, completes,
 * rewards and closes, each through the listener on the main looper.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private static final String TAG = "MobileAds";
    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded = false;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * Every load fills on the next main-looper turn; unlike Google Mobile Ads, it never fails.
     */
    public void loadAd(final String adUnitId, AdRequest request) {
        Log.i(TAG, "loadAd " + adUnitId + " " + request);
        main.post(new Runnable() {
            public void run() {
                loaded = true;
                Log.i(TAG, "loaded " + adUnitId);
                listener.onRewardedVideoAdLoaded();
            }
        });
    }

    public void show() {
        Log.i(TAG, "show loaded=" + loaded);
        if (!loaded)
            return;
        loaded = false;
        main.post(new Runnable() {
            public void run() {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.onRewarded(new RewardItem());
                listener.onRewardedVideoAdClosed();
            }
        });
    }

    /**
     * Pause, resume and destroy only log here.
     */
    public void pause(Context context) {
        Log.i(TAG, "pause");
    }

    public void resume(Context context) {
        Log.i(TAG, "resume");
    }

    public void destroy(Context context) {
        Log.i(TAG, "destroy");
    }
}
