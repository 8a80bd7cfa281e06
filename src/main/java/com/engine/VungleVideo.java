/*
 * Wraps one Vungle placement as a VideoAdObj driven by AdMgr. The constructor initializes the SDK
 * if needed and schedules the first load. A Handler message with what == 1 starts every load, and
 * it re-posts itself every 2 seconds until the SDK reports it is initialized. Load results and
 * playback errors reach AdMgr through onVideoAdFinish with this object's index. A finished
 * playback reports onVideoAdCompleted and immediately requests the next ad, and isShow stays true
 * between the start and end callbacks.
 */
package com.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleSettings;
import com.vungle.warren.error.VungleException;

public class VungleVideo implements VideoAdObj {

    AdMgr admgr = null;
    Activity context;

    protected final String userid;
    protected final String placementId;

    boolean isShow = false;
    /**
     * Slot number reported to AdMgr with every load result; -1 until the constructor resolves it.
     */
    int index = -1;

    public VungleVideo(String userid, String placementId, AdMgr admgr, Activity context) {

        this.userid = userid;
        this.admgr = admgr;
        this.context = context;

        // The index comes from the "[vungle_video]" config entry when that entry is non-empty,
        // otherwise from AdMgr's counter; a non-numeric entry makes parseInt throw out of the
        // constructor.
        if (index == -1) {
            String adidstr = this.admgr.GetCfgString("[vungle_video]", context);
            if (adidstr != null && adidstr.length() > 0) {
                index = Integer.parseInt(adidstr);
            } else {
                index = this.admgr.GetVideoAdIdCounter();
            }
        }
        this.placementId = placementId;

        initSDK();
        // The first load waits 2 seconds so the asynchronous init can start; the handler keeps
        // re-posting until init completes.
        handler.sendEmptyMessageDelayed(1, 2000);
    }

    private void initSDK() {
        if(!Vungle.isInitialized()) {
            // Thresholds are in bytes: 20 × 1048576 (20 MiB) free space to cache an ad and 21 ×
            // 1048576 to initialize.
            VungleSettings settings = new VungleSettings.Builder().setMinimumSpaceForAd(20 * 1048576L)
                    .setMinimumSpaceForInit(21 * 1048576L).build();
            // These callbacks only log; loading is driven separately by the handler polling
            // Vungle.isInitialized.
            Vungle.init(userid, context.getApplicationContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    // Initialization has succeeded and the SDK is ready to load an ad or play one if there
                    // is one already loaded from a previous session
                    Log.e("VungleVideo", "Init success" );
                }

                @Override
                public void onError(Throwable exception) {
                    // Initialization has failed and the SDK cannot be used.

                    Log.e("VungleVideo", "Init error" );
                }

                @Override
                public void onAutoCacheAdAvailable(String placementId) {
                    Log.e("VungleVideo", "onAutoCacheAdAvailable " + placementId);
                }
            }, settings);
        }
    }

    /**
     * Callbacks for other placements are ignored; a successful load for this one reports success
     * to AdMgr with this index.
     */
    public final LoadAdCallback loadCall = new LoadAdCallback() {
        @Override
        public void onAdLoad(String id) {
            Log.e("VungleVideo", "onAdLoad " + id);

            if (placementId.equals(id)) {
                admgr.onVideoAdFinish(VungleVideo.this, true, index);
            }
        }

        @Override
        public void onError(String id, Throwable cause) {
            Log.e("VungleVideo", "onError " + id + " :" +cause.getCause());

            if (placementId.equals(id)) {
                admgr.onVideoAdFinish(VungleVideo.this, false, index);
                // A failed load is retried after 30 seconds, and checkInitStatus may also re-run
                // init before then.
                handler.sendEmptyMessageDelayed(1, 30000);
                checkInitStatus(cause);
            }
        }
    };

    /**
     * Any cause that is not a VungleException ends in the ClassCastException branch and is only
     * logged, so no re-init happens for it.
     */
    private void checkInitStatus(Throwable cause) {
        try {
            VungleException e = (VungleException) cause;
            Log.d("VungleVideo",""+e.getExceptionCode());
            // 9: the SDK is not initialized, so initialize it again
            if(e.getExceptionCode() == 9) {
                initSDK();
            }
        } catch(ClassCastException err) {
            Log.d("VungleVideo",err.getMessage());
        }
    }

    public final PlayAdCallback listener = new PlayAdCallback() {
        @Override
        public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
            Log.e("VungleVideo", "onAdEnd " + id);
            if (placementId.equals(id)) {
                admgr.onVideoAdCompleted(VungleVideo.this, completed);
                // isShow is cleared after AdMgr is notified, and the next ad is requested at once
                // by posting message 1 with no delay.
                isShow = false;
                handler.sendEmptyMessage(1);
            }
        }

        @Override
        public void onAdStart(String id) {
            Log.e("VungleVideo", "onAdStart " + id);
            if (placementId.equals(id)) {
                isShow = true;
            }
        }

        @Override
        public void onError(String id, Throwable cause) {
            if (placementId.equals(id)) {
                isShow = false;
                admgr.onVideoAdFinish(VungleVideo.this, false, index);
                // Playback errors wait longer, 60 seconds, before reloading.
                handler.sendEmptyMessageDelayed(1, 60000);
                checkInitStatus(cause);
            }
        }
    };

    @Override
    public void OnResume() {

    }

    @Override
    public void OnDestroy() {

    }

    @Override
    public void OnPause() {

    }

    @Override
    public void OnBackPress() {

    }

    @Override
    public void OnStart() {

    }

    @Override
    public void OnStop() {

    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public int GetIndex() {
        // The config is re-read on every call, so a config entry overrides the counter-assigned
        // index; with no entry the constructor's value is returned.
        String adidstr = admgr.GetCfgString("[vungle_video]", context);
        if (adidstr != null && adidstr.length() > 0) {
            index = Integer.parseInt(adidstr);
        }
        return index;
    }

    @Override
    public void ShowVideo() {
        // Plays only when the SDK reports a loaded ad for this placement; otherwise the call does
        // nothing and no callback fires.
        if (IsVideoReady()) {
            Vungle.playAd(placementId, null, listener);
        }
    }

    @Override
    public boolean IsVideoShow() {
        return isShow;
    }

    @Override
    public boolean IsVideoReady() {
        return Vungle.canPlayAd(placementId);
    }

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
     * this object. If loadAd throws, AdMgr is told the load failed and no retry is scheduled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    if (Vungle.isInitialized()) {
                        Vungle.loadAd(placementId, loadCall);
                    } else {
                        handler.sendEmptyMessageDelayed(1, 2000);
                    }
                } catch (Exception e1) {
                    admgr.onVideoAdFinish(VungleVideo.this, false, index);
                }

            }
            super.handleMessage(msg);
        }
    };
}
