/*
 * Full-screen activity that shows one promotional image and reports views and clicks. onCreate
 * takes the ad folder, ad id and a config file path from the launching Intent, then reads ad
 * number adId of that file's text as an AdEntry. It sends analytics screen hits naming the ad and
 * shows ad.jpg or gift.png from the folder. Tapping the image reports a "NOTIFICATION" event through AdFileHelper,
 * sends matching click hits and closes the activity.
 */
package com.garvivik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class EngineAd extends Activity {

    int adId;
    String adPath;
    AdEntry config;

    private Tracker tracker;
    private GoogleAnalytics analytics;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        analytics = GoogleAnalytics.getInstance(this);
        // tracker is always null on a fresh instance, so every onCreate creates a new tracker.
        if (tracker == null)
            tracker = analytics.newTracker("UA-00000000-0");
        super.onCreate(savedInstanceState);
        RelativeLayout contentPane = new RelativeLayout(this);
        super.setContentView(contentPane);

        Intent intent = getIntent();
        adPath = intent.getStringExtra("adPath");
        // The ad id defaults to 1 when the extra is missing.
        adId = intent.getIntExtra("adID", 1);

        String cfg = null;
        String remoteCfg = intent.getStringExtra("remoteCfg");
        // The file is read into one buffer sized by available(). If the file does not exist, cfg
        // stays null and is still passed to AdEntry. On IOException onCreate returns early,
        // leaving the empty layout on screen with no image or click handler.
        try {
            File f = new File(remoteCfg);
            if (f.exists()) {
                FileInputStream fin = new FileInputStream(f);
                byte[] b = new byte[fin.available()];
                fin.read(b);
                cfg = new String(b);
                fin.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        config = new AdEntry(cfg, adId);

        if (tracker != null) {
            // Each event is sent twice: once under the ad name alone and once with this app's
            // package name appended.
            tracker.setScreenName(config.title + "####ShowAdEvent_Notifi");
            tracker.send(new HitBuilders.AppViewBuilder().build());
            tracker.setScreenName(config.title + "####ShowAdEvent_Notifi->" + getApplicationInfo().packageName);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }

        ImageView img = new ImageView(this);
        // ad.jpg is preferred and gift.png is the fallback; if neither loads, the ImageView stays
        // empty but still closes the activity on tap.
        BitmapDrawable dr = AdFileHelper.loadEntryDrawable(adPath, "ad.jpg");
        if (dr == null)
            dr = AdFileHelper.loadEntryDrawable(adPath, "gift.png");
        if (dr != null) img.setImageDrawable(dr);
        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                AdFileHelper.recordClick(EngineAd.this, config.title, config.targetUrl, "NOTIFICATION");

                if (tracker != null) {
                    tracker.setScreenName(config.title + "####ClickAdEvent_Notifi");
                    tracker.send(new HitBuilders.AppViewBuilder().build());
                    tracker.setScreenName(config.title + "####ClickAdEvent_Notifi->" + getApplicationInfo().packageName);
                    tracker.send(new HitBuilders.AppViewBuilder().build());
                }

                // The activity closes after every click; anything done with config.targetUrl is left
                // to AdFileHelper.recordClick.
                finish();
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The image is centred; with adjustViewBounds it keeps its aspect ratio inside the
        // full-screen bounds.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        img.setAdjustViewBounds(true);
        img.setId(1);
        contentPane.addView(img, params);
    }


}
