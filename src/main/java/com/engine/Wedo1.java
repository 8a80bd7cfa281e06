/*
 * Wraps the static Ad SDK as one full-screen ad source for AdMgr. The constructor sets the region
 * flag, starts the SDK with the inner listener and requests the first ad. Each load result goes to
 * AdMgr under a resolved index, and the SDK's interval and limit settings are copied into AdMgr.
 * The showed and dismissed callbacks toggle bShowAd, which Show and IsShow read, and native ad
 * data is passed to jniCallback when one is set.
 */
package com.engine;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.garvivik.Ad;
import com.garvivik.AdListener;

public class Wedo1 implements FullAdObj {
    AdMgr admgr=null;
    int index=-1;

    /**
     * True between the showed and dismissed callbacks, so no second ShowAd call is made while an
     * ad is on screen.
     */
    boolean bShowAd=false;

    /**
     * When set, it receives native ad images and texts from the listener. While it is null,
     * IsSetJniAdToNavite answers true.
     */
    public IWD1JniCallback jniCallback=null;

    Activity context;

    public Wedo1(AdMgr m, Activity ctx, boolean isCn) {
        admgr=m;
        this.context =ctx;
        // Sets the region flag to 1 (Chinese) when isCn is true, otherwise 2 (not Chinese), before
        // Start so the SDK starts with the right mode.
        Ad.force_special_area=isCn?1:2;//特区
        Ad.Start(context, this.listener, this.admgr.TestWD1Packet,true);//管理全屏广告
        // The load is requested only after Start has been given the listener that will receive its
        // result.
        LoadAd();

    }

    @Override
    public void OnHome(){
        Ad.ResetAd(context);
    }

    @Override
    public void Show(boolean is_use_intervel_time) {
        // The own ad keeps no interval of its own, so the flag does not change what is shown.
        if (Ad.IsAdReady() && !bShowAd) {
            Ad.ShowAd(context);
        }
    }

    public void LoadAd()
    {
        Ad.LoadAd(context);
    }

    @Override
    public boolean IsShow() {
        return bShowAd;
    }

    @Override
    public void OnStart() {

    }

    @Override
    public void OnStop() {

    }

    @Override
    public void OnPause() {

    }

    @Override
    public void OnResume() {

    }

    @Override
    public void OnDestroy() {

    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void OnBackPress() {

    }

    @Override
    public void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    private AdListener listener= new AdListener() {
        public void OnAdLoaded(boolean error, String message) {
            try {
                // The index is resolved on the first load and reused afterwards. A numeric [wedo1]
                // config value wins, so "3" gives 3. A missing or empty value falls back to
                // AdMgr's full ad id counter.
                if (index == -1) {
                    String str_index = admgr.GetCfgString("[wedo1]", context);
                    if (str_index != null && str_index.length() > 0) {
                        index = Integer.parseInt(str_index);
                    } else {
                        index = admgr.GetFullAdIdCounter();
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
                // A config value that is not a number makes parseInt throw, so it also falls back
                // to the counter.
                index=admgr.GetFullAdIdCounter();
            }
            // Every load is reported, failed or not, so AdMgr gets the outcome under this source's
            // index.
            admgr.onFullAdFinish(Wedo1.this,error,index);

            Log.w("wedo1", "ad loaded " + message);
            admgr.primatead_intervalsec= Ad.GetJniAdInterval();//原生广告间隔
            admgr.fullad_reflashsec=Ad.GetFullAdResetInterval();//刷新广告时间间隔秒


            admgr.fullad_intervalsec=Ad.GetFullAdInterval();//全屏广告间隔
            admgr.videotimes_daylimit=Ad.GetVideoTimesLimit();
            try {
                // selfAdShowInterval keeps its previous value when this entry is missing, empty or
                // not a number.
                String showIntv= Ad.GetCfgValue("self_ad_show_interval");
                if(showIntv!=null && showIntv.length()>0)
                    admgr.selfAdShowInterval=Integer.parseInt(showIntv);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public void OnAdShowed() {
            bShowAd=true;
            Log.w("wedo1", "ad showed");
            admgr.fullAdShowTimes++;
        }

        public void OnAdDismissed() {
            bShowAd=false;
            Log.w("wedo1", "ad dismissed");
        }

        @Override
        public void OnSetWD1Ad(int ad_size, byte[] image, String textTitle, String textSubTitle,String pkgName) {
            if(jniCallback!=null)
                jniCallback.OnSetWD1Ad(ad_size,image,textTitle,textSubTitle,pkgName);
        }

        @Override
        public void OnSetWD1AdIcon(int ad_size, byte[] image, String textTitle, String textSubTitle,String pkgName) {
            if(jniCallback!=null)
                jniCallback.OnSetWD1AdIcon(ad_size,image,textTitle,textSubTitle,pkgName);
        }

        @Override
        public boolean IsSetJniAdToNavite()
        {
            // Answers true only while no jniCallback is attached, the same condition under which
            // the two forwarding callbacks above drop their data.
            return jniCallback==null;
        }
    };
}
