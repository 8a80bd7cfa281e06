/*
 * Stand-in for Google Mobile Ads (Play services, not served here): hands out the rewarded video ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        Log.i("MobileAds", "getRewardedVideoAdInstance");
        return new RewardedVideoAd();
    }
}
