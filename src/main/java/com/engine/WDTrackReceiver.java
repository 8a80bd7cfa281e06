/*
 * Logs the install referrer extra carried by each broadcast it receives, then hands the same
 * context and intent to a new Google Analytics CampaignTrackingReceiver so that campaign
 * attribution is still recorded.
 */
package com.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class WDTrackReceiver extends BroadcastReceiver {

    private static final String TAG = "WDTrackReceiver";

    public WDTrackReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive");
        try
        {
            String referrer = intent.getStringExtra("referrer");
            if (null != referrer) {
                Log.e(TAG, "referrer:" + referrer);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        //转交给Google Analytics的推广渠道统计
        CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
        // The hand-off sits outside the try block, so it still runs when reading the referrer
        // extra throws.
        receiver.onReceive(context, intent);
    }
}
