/*
 * Coordinates full-screen, banner and rewarded-video ad objects for one Activity, forwards
 * lifecycle events to them, and chooses which one to show. Ad objects are registered with
 * AddFullAd, AddBannerAd and AddVideoAd. They report back through onFullAdFinish and
 * onBannerAdFinish, which fill the validFullAd map (keyed by show priority) and the validBannerAd
 * list that the show methods pick from. Requests to show full and video ads are posted to a
 * Handler created in Init, which also re-posts a periodic banner refresh, so Init must run before
 * showFullAd or showVideoAd. Selection modes and the showad switch come from a cached remote
 * config read by GetCfgString. A small comma-separated file in private storage keeps the refresh
 * time, rotation index and daily video quota across runs.
 */
package com.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.garvivik.AdEntry;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class AdMgr {
    /**
     * Activity set in Init and used for file access, config reads and banner loading; it stays
     * null until Init, which OnStart checks before touching the trackers.
     */
    private Activity context=null;
    private ViewGroup layout=null;

    private View mGLView=null;

    private GoogleAnalytics mGaInstance=null;
    private Tracker mGaTracker1=null;
    private Tracker mGaTracker2=null;
    private FirebaseAnalytics mFirebaseAnalytics=null;

    /**
     * Epoch seconds at which fullAdShowIndex was last reset to 1, persisted as the first field of
     * the local data file.
     */
    private long lastReflashTime=0;
    /**
     * Key in validFullAd of the full ad most recently chosen: mode 0 cycles it through 1..50, mode
     * 1 sets it to the lowest enabled key or -1.
     */
    private int fullAdShowIndex=1;
    /**
     * lastVideoTime is the epoch second of the last video shown; lastVideoLeft is how many videos
     * remain for that UTC day, refilled from videotimes_daylimit when the day number changes.
     */
    private long lastVideoTime=0;
    private int lastVideoLeft=10;

    /**
     * Seconds after which the full-ad rotation restarts at index 1 (172800 is two days); -1
     * disables the reset. The interval fields are only handed out through getters.
     */
    public int fullad_reflashsec=172800;
    public int fullad_intervalsec=60;
    public int primatead_intervalsec=60;
    public int videotimes_daylimit=20;
    public String TestWD1Packet=null;

    /**
     * Last requested full-ad state; _showFullAd sets it and clears it again once an ad's Show has
     * been called or no ad could be chosen.
     */
    private boolean showFullAd=false;

    /**
     * showBannAd is set once showAd has displayed a banner; wantShowBannAd is set even when no
     * banner is ready yet, so the periodic refresh keeps retrying.
     */
    private boolean showBannAd=false;
    private boolean wantShowBannAd=false;
    /**
     * Last placement given to topAd, applied to banners that only become valid later in
     * onBannerAdFinish.
     */
    private boolean topBarAd=false;
    private int horizontalBarAd=0;

    /**
     * Every registered ad object, which receives lifecycle calls; lVideoAd is kept sorted by
     * GetIndex.
     */
    private ArrayList<FullAdObj> lFullAd=new ArrayList<>();
    private ArrayList<BannerAdObj> lBannerAd=new ArrayList<>();
    /**
     * Loaded full ads keyed by show priority: key 0 is the self ad, keys 1..50 take part in
     * round-robin; the first ad reported for a key keeps it.
     */
    private HashMap<Integer,FullAdObj> validFullAd=new HashMap<Integer,FullAdObj>();
    /**
     * Banners that reported a successful load, in arrival order and without duplicates.
     */
    private ArrayList<BannerAdObj> validBannerAd=new ArrayList<>();
    private ArrayList<VideoAdObj> lVideoAd=new ArrayList<>();

    //统计全屏广告的显示次数,为了和自打广告做调配用
    public int fullAdShowTimes=0;

    //用于产生全屏广告id
    private int fullAdIdCounter=25;
    //用于产生视频广告id
    private int videoAdIdCounter=25;

    //本地配置字符串
    private String localCfg=null;

    //多久以上填充一次
    private int nextLoadFullAd=0;
    private int nextLoadVideoAd=0;

    private VideoAdListener videoAdListener=null;

    /**
     * Video shown most recently, used by the mode-0 rotation to move on to a different one.
     */
    private VideoAdObj lastVideoAd=null;

    //每多少次全屏广告才显示一次自打广告
    public int selfAdShowInterval=5;

    /**
     * Seconds between banner refreshes; startAd can override it from [banner_refresh_time].
     */
    private int mBannerRefreshTime=15;

    private Tracker mGaTrackerAd=null;

    /**
     * Message.what codes dispatched by the Handler built in Init.
     */
    private final int HANDLER_REFRESH_BANNER=1;
    private final int HANDLE_SHOW_VIDEO=2;
    private final int HANDLE_SHOW_FULL=3;
    private Handler handler=null;

    /**
     * File in the app's private files directory holding
     * "lastReflashTime,fullAdShowIndex,lastVideoTime,lastVideoLeft".
     */
    private final String localDataFile="wd1_admgr.cfg";

    /**
     * Splits the file content on commas and restores fields 0, 2 and 3, skipping field 1;
     * "1000,3,2000,7" gives lastReflashTime 1000, lastVideoTime 2000 and lastVideoLeft 7. A
     * missing file or bad number is swallowed, so defaults and any field parsed before the failure
     * stay as they are.
     */
    protected void LoadLocalData(){
        try{
            FileInputStream fi=context.openFileInput(localDataFile);
            byte[] data=new byte[fi.available()];
            fi.read(data);
            String t=new String(data);
            fi.close();

            String[] arreg=t.split(",");

            if(arreg.length>0)
                lastReflashTime=Long.parseLong(arreg[0]);
            if(arreg.length>2)
                lastVideoTime=Long.parseLong(arreg[2]);
            if(arreg.length>3)
                lastVideoLeft=Integer.parseInt(arreg[3]);

        }
        catch(Exception e){

        }
    }

    /**
     * Overwrites the file with the four values in the order LoadLocalData reads them; write errors
     * are ignored. It is called from OnPause, OnStop and OnDestroy.
     */
    protected void SaveLocalData(){
        try {
            FileOutputStream fo = context.openFileOutput(localDataFile, Context.MODE_PRIVATE);
            fo.write((lastReflashTime + "," + fullAdShowIndex + "," + lastVideoTime + "," + lastVideoLeft).getBytes());

            fo.close();
        }
        catch(Exception e){

        }
    }

    /*
    *初始化广告管理器并读取本地保存的数据
    **/
    public void Init(Activity context,ViewGroup layout,View glView,String analyticsId,VideoAdListener videoAdListener,boolean firebase){
        // context has to be assigned before LoadLocalData, because openFileInput goes through it.
        this.context=context;

        // Loading comes before the reset check at the end of Init, so the persisted
        // lastReflashTime is what gets compared.
        LoadLocalData();

        this.layout=layout;
        this.mGLView=glView;
        this.videoAdListener=videoAdListener;

        if(firebase)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // Tracker1 and the ad tracker use fixed IDs; tracker2 exists only for a non-empty
        // analyticsId, and OnStart and SendGoogleAnly skip it when it is null.
        mGaInstance=GoogleAnalytics.getInstance(context);
        mGaTracker1=mGaInstance.newTracker("UA-00000000-1");
        if(analyticsId!=null&&analyticsId.length()>0) {
            mGaTracker2 = mGaInstance.newTracker(analyticsId);
        }

        mGaTrackerAd=mGaInstance.newTracker("UA-00000000-2");

        //开启一个定时器，定时刷新广告(伪命令)
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case HANDLER_REFRESH_BANNER:
                            //伪命令
                            boolean wanshow = wantShowBannAd;
                            try {
                                if (showBannAd || wantShowBannAd){
                                    Log.e("admgr","refresh banner");
                                    hideAd();
                                    showAd();
                                }

                            } catch (Exception e) {
                                Log.e("admgr",e.getMessage());
                            }

                            wantShowBannAd = wanshow;

                            // Re-posting keeps the refresh running indefinitely and reads
                            // mBannerRefreshTime each time, so a value set later by startAd takes
                            // effect from the next cycle.
                            handler.sendEmptyMessageDelayed(HANDLER_REFRESH_BANNER, mBannerRefreshTime * 1000);
                            break;
                        case HANDLE_SHOW_VIDEO:
                            _showVideoAd();
                            break;
                        case HANDLE_SHOW_FULL:
                            _showFullAd(msg.arg1 == 1);
                            break;
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        };

        handler.sendEmptyMessageDelayed(HANDLER_REFRESH_BANNER,mBannerRefreshTime*1000);

        // Restarts rotation once fullad_reflashsec has passed: with lastReflashTime 1000 and
        // 172800, a curTime of 173801 exceeds 173800, so the index becomes 1 and lastReflashTime
        // becomes 173801.
        long curTime=System.currentTimeMillis()/1000;

        if(fullad_reflashsec!=-1&&curTime>lastReflashTime+fullad_reflashsec){
            fullAdShowIndex=1;
            lastReflashTime=curTime;
        }
    }

    /**
     * Filters matched against each ad's toString(): an empty list enables every ad, otherwise the
     * match is a case-insensitive substring test, so "video" enables "MyVideoAd@1a".
     */
    private ArrayList<String> arrEnableAd=new ArrayList<>();
    public void ClearEnableAdList(){
        arrEnableAd.clear();
    }

    public void AddEnableAdList(String advclass){
        arrEnableAd.add(advclass);
    }

    private boolean isAdEnable(String advobj){
        if(arrEnableAd.size()==0)
            return true;

        for(String t:arrEnableAd){
            if(advobj.toLowerCase().contains(t.toLowerCase()))
                return true;
        }

        return false;
    }

    /**
     * Sends a "<package>.HomeScreen" view to tracker1 and, if present, tracker2, then forwards
     * OnStart to full and video ads only.
     */
    public void OnStart(){
        if(context==null)
            return;
        mGaTracker1.setScreenName(context.getPackageName()+".HomeScreen");
        mGaTracker1.send(new HitBuilders.AppViewBuilder().build());
        if(mGaTracker2!=null) {
            mGaTracker2.setScreenName(context.getPackageName() + ".HomeScreen");
            mGaTracker2.send(new HitBuilders.AppViewBuilder().build());
        }

        for(int i=0;i<lFullAd.size();i++)
            lFullAd.get(i).OnStart();
        for(int i=0;i<lVideoAd.size();i++)
            lVideoAd.get(i).OnStart();
    }

    /**
     * Forwards to all three ad lists, then saves the persisted fields.
     */
    public void OnPause(){
        for(int i=0;i<lBannerAd.size();i++)
            lBannerAd.get(i).OnPause();
        for(int i=0;i<lFullAd.size();i++)
            lFullAd.get(i).OnPause();
        for(int i=0;i<lVideoAd.size();i++)
            lVideoAd.get(i).OnPause();

        SaveLocalData();
    }

    public void OnResume(){
        for(int i=0;i<lBannerAd.size();i++)
            lBannerAd.get(i).OnResume();
        for(int i=0;i<lFullAd.size();i++)
            lFullAd.get(i).OnResume();
        for(int i=0;i<lVideoAd.size();i++)
            lVideoAd.get(i).OnResume();
    }

    /**
     * paramsId is the screen name for tracker2 and the ITEM_ID for Firebase; a null or empty event
     * name falls back to SELECT_CONTENT, and each sink is skipped if it was not created.
     */
    public void SendGoogleAnly(final String paramsId,final String paramsEvent){

        if(mGaTracker2!=null) {
            mGaTracker2.setScreenName(paramsId);
            mGaTracker2.send(new HitBuilders.AppViewBuilder().build());
        }

        if(mFirebaseAnalytics!=null){
            Bundle bundle=new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID,paramsId);

            if(paramsEvent!=null&&paramsEvent.length()>0)
                mFirebaseAnalytics.logEvent(paramsEvent, bundle);
            else
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    /**
     * Banners are not forwarded OnStop; state is saved afterwards.
     */
    public void OnStop(){
        for(int i=0;i<lFullAd.size();i++)
            lFullAd.get(i).OnStop();
        for(int i=0;i<lVideoAd.size();i++)
            lVideoAd.get(i).OnStop();

        SaveLocalData();
    }

    public void OnDestroy(){
        for(int i=0;i<lFullAd.size();i++)
            lFullAd.get(i).OnDestroy();
        for(int i=0;i<lVideoAd.size();i++)
            lVideoAd.get(i).OnDestroy();

        SaveLocalData();
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent data){
        for(int i=0;i<lFullAd.size();i++)
            lFullAd.get(i).OnActivityResult(requestCode, resultCode, data);
        for(int i=0;i<lVideoAd.size();i++)
            lVideoAd.get(i).OnActivityResult(requestCode, resultCode, data);
    }

    public void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        for(int i=0;i<lFullAd.size();i++)
            lFullAd.get(i).OnRequestPermissionsResult(requestCode, permissions, grantResults);
        for(int i=0;i<lVideoAd.size();i++)
            lVideoAd.get(i).OnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void OnBack(){
        for(int i=0;i<lFullAd.size();i++)
            lFullAd.get(i).OnBackPress();
        for(int i=0;i<lVideoAd.size();i++)
            lVideoAd.get(i).OnBackPress();

    }

    /**
     * While the ad at fullAdShowIndex is on screen, the timed rotation reset is skipped so the
     * current index is not moved under it.
     */
    public void OnHome(){
        for(int i=0;i<lFullAd.size();i++)
            lFullAd.get(i).OnHome();

        if(validFullAd!=null&&validFullAd.containsKey(fullAdShowIndex)) {
            FullAdObj fullad = validFullAd.get(fullAdShowIndex);
            if(fullad!=null&&fullad.IsShow())
                return;
        }

        long curTime=System.currentTimeMillis()/1000;
        if(fullad_reflashsec!=-1&&curTime>lastReflashTime+fullad_reflashsec){
            fullAdShowIndex=1;
            lastReflashTime=curTime;
        }
    }

    /**
     * Registration only adds to the lifecycle list; the ad becomes selectable after it reports
     * success through onFullAdFinish.
     */
    public void AddFullAd(FullAdObj fad){
        lFullAd.add(fad);
    }

    /**
     * Inserts at a list position, which ArrayList rejects with IndexOutOfBoundsException when it
     * exceeds the size.
     */
    public void AddFullAd(FullAdObj fad,int index){ lFullAd.add(index,fad); }

    public void AddBannerAd(BannerAdObj bad){
        lBannerAd.add(bad);
    }

    /**
     * Ads with index -1 are dropped, and the others are inserted before the first larger index:
     * with [1,3], adding 2 gives [1,2,3], and a second 3 goes after the existing 3.
     */
    public void AddVideoAd(VideoAdObj vad){
        if(vad.GetIndex()==-1)
            return;

        boolean added=false;
        for(int i=0;i<lVideoAd.size();i++){
            if(lVideoAd.get(i).GetIndex()>vad.GetIndex()){
                lVideoAd.add(i,vad);
                added=true;
                break;
            }
        }

        if(!added)
            lVideoAd.add(vad);
    }

    /**
     * Sends ename as a screen view on the dedicated ad tracker.
     */
    public void SendAnalytics(String ename){
        if(mGaTrackerAd!=null) {
            mGaTrackerAd.setScreenName(ename);
            mGaTrackerAd.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * Starts loading every registered banner into the layout next to the GL view, then reads the
     * refresh period from the remote config.
     */
    public void startAd(){
        for(int i=0;i<lBannerAd.size();i++) {
            BannerAdObj bad = lBannerAd.get(i);
            bad.LoadAd(context, layout, mGLView);
        }

        String recmdstr=GetCfgString("[banner_refresh_time]",context);
        if(recmdstr!=null&&recmdstr.length()!=0)
            mBannerRefreshTime=Integer.parseInt(recmdstr);
    }

    /**
     * Only the ad at fullAdShowIndex is checked, not every entry in validFullAd.
     */
    public boolean isFullAdShowing(){
        try {
            if(validFullAd!=null&&validFullAd.containsKey(fullAdShowIndex)) {
                FullAdObj fullad = validFullAd.get(fullAdShowIndex);
                if(fullad!=null&&fullad.IsShow())
                    return true;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Posts the request to the Handler, with arg1 carrying the flag, so the call returns before
     * any ad is chosen.
     */
    public void showFullAd(boolean show){
        Message msg=new Message();
        msg.what=HANDLE_SHOW_FULL;
        msg.arg1=show?1:0;
        handler.sendMessage(msg);
    }

    private void _showFullAd(boolean show){
        // Because showFullAd is cleared after each dispatched Show, this mainly drops a hide
        // request when nothing is pending.
        if(showFullAd==show)
            return;

        // [showad] set to 0 disables full ads; a missing or unparsable value leaves the default of
        // 1.
        int nadflg=1;
        try {
            String recmdstr = GetCfgString("[showad]", context);
            if (recmdstr != null && recmdstr.length() != 0)
                nadflg = Integer.parseInt(recmdstr);
        }
        catch(Exception e){
        }
        /*没有就广告可播放*/
        if(nadflg==0){
            Log.i("com.sampleco.admgr","nadflg is 0,not show fullad");
            return;
        }


        try {
            if(show&&isFullAdShowing())
                return;
        }
        catch(Exception e){}

        // [full_sel_model] 0 selects round-robin with a periodic self ad; any other number selects
        // the lowest enabled key.
        int sel_tp=0;
        try {
            String recmdstr = GetCfgString("[full_sel_model]", context);
            if (recmdstr != null && recmdstr.length() != 0)
                sel_tp = Integer.parseInt(recmdstr);
        }
        catch(Exception e){
        }

         try {
             /*负载均衡型*/
             showFullAd=show;
             if (sel_tp == 0) {
                 int selIdx = -1;
                 if (showFullAd) {
                     if (validFullAd.size() > 0) {
                         /*多个时进行选择，一个则直接显示,且在间隔点时也显示*/
                         if (!(validFullAd.containsKey(0) && isAdEnable(validFullAd.get(0).toString()) && (fullAdShowTimes % selfAdShowInterval == 0 || validFullAd.size() == 1))) {
                             HashMap<Integer,FullAdObj> tmpshow=new HashMap<>();
                             for (int curIdx : validFullAd.keySet()) {
                                 // Only enabled ads with keys 1..50 are candidates, so the self ad
                                 // and keys above 50 never enter the rotation. With the index at 1
                                 // and keys {1,4}, the loop below picks 4, and the next call wraps
                                 // back to 1.
                                 if (curIdx >= 1 && curIdx <= 50 && isAdEnable(validFullAd.get(curIdx).toString())) {
                                     tmpshow.put(curIdx, validFullAd.get(curIdx));
                                 }
                             }

                             if (tmpshow.size() > 0) {
                                 // Advances fullAdShowIndex cyclically through 1..50 until it hits
                                 // an enabled slot; tmpshow holds only slots in that range, so one
                                 // is always reached.
                                 do{
                                     fullAdShowIndex++;
                                     if(fullAdShowIndex>50)
                                         fullAdShowIndex=1;
                                 }while(!tmpshow.containsKey(fullAdShowIndex));

                                 selIdx=fullAdShowIndex;
                             }
                             else
                                 showFullAd=false;
                         }
                         /*只有自打广告时*/
                         else {
                             selIdx = 0;
                         }
                     } else {
                         showFullAd=false;
                     }
                 }

                 // For a hide request selIdx stays -1, a key onFullAdFinish never stores, so no ad
                 // is touched here.
                 FullAdObj fullad = null;
                 if (validFullAd != null && validFullAd.containsKey(selIdx)) {
                     fullad = validFullAd.get(selIdx);
                     if (fullad != null) {

                         fullad.Show(show);
                         showFullAd=false;
                     }
                 }
             }
             /*优先级排序型*/
             else {
                 // Picks the smallest enabled key with no range limit, so with keys {0,3,7} all
                 // enabled, the self ad at 0 is shown.
                 int selIdx = -1;
                 if(showFullAd&&validFullAd!=null){

                     HashMap<Integer,FullAdObj> tmpshow=new HashMap<>();
                     for (int curIdx : validFullAd.keySet()) {
                         if (isAdEnable(validFullAd.get(curIdx).toString())) {
                             tmpshow.put(curIdx, validFullAd.get(curIdx));
                         }
                     }

                     for(int cidx:tmpshow.keySet()){
                         if(selIdx==-1||cidx<selIdx){
                             selIdx=cidx;
                         }
                     }

                     fullAdShowIndex=selIdx;
                     if(selIdx==-1)
                         showFullAd=false;
                 }

                 FullAdObj fullad = null;
                 if (validFullAd != null && validFullAd.containsKey(selIdx)) {
                     fullad = validFullAd.get(selIdx);
                     if (fullad != null) {

                         fullad.Show(show);
                         showFullAd=false;
                     }
                 }
             }
        }
        catch(Exception e){
            // Any failure while choosing or showing drops the pending request.
            if(show){
                showFullAd=false;
            }
            e.printStackTrace();
        }
    }

    /**
     * True when a self ad is stored and the ad at fullAdShowIndex is not on screen; arrEnableAd
     * and [showad] are not consulted.
     */
    public boolean isSelfAdReady(){
        try{
            if(validFullAd!=null) {
                if(validFullAd.containsKey(fullAdShowIndex)) {
                    FullAdObj fullad = validFullAd.get(fullAdShowIndex);
                    if(fullad!=null&&fullad.IsShow())
                        return false;
                }

                if(validFullAd.containsKey(0)){
                    FullAdObj self=validFullAd.get(0);
                    if(self!=null){
                        return true;
                    }
                }
            }
        }
        catch(Exception e){
        }

        return false;
    }

    /**
     * Same checks as isSelfAdReady, but it shows the self ad directly on the calling thread,
     * bypassing the Handler, config and filters.
     */
    public boolean showSelfAd(){
        try{
            if(validFullAd!=null) {
                if(validFullAd.containsKey(fullAdShowIndex)) {
                    FullAdObj fullad = validFullAd.get(fullAdShowIndex);
                    if(fullad!=null&&fullad.IsShow())
                        return false;
                }

                if(validFullAd.containsKey(0)){
                    FullAdObj self=validFullAd.get(0);
                    if(self!=null){
                        self.Show(true);
                        return true;
                    }
                }
            }
        }
        catch(Exception e){
        }

        return false;
    }

    /**
     * Reads the remote config file once and caches the whole text; later calls use the cache even
     * if the file changes, while a missing file leaves localCfg null and is retried on each call.
     * Tags such as "[showad]" are resolved by AdEntry.getTagValue.
     */
    public String GetCfgString(String cfgname,Activity context){
        if(localCfg==null) {

            String localCfgPath="/data/data/" + context.getPackageName() + "/ads_cache/remote";

            try {
                File f = new File(localCfgPath);
                if (f.exists()) {
                    FileInputStream fi = new FileInputStream(f);
                    byte[] data = new byte[fi.available()];
                    fi.read(data);
                    localCfg = new String(data);
                    fi.close();

                }
            } catch (IOException e) {
            }
        }

        if(localCfg==null||localCfg.length()==0)
            return null;

        return AdEntry.getTagValue(localCfg,cfgname);

    }

    /**
     * Ready as soon as any banner has reported a successful load, regardless of the enable
     * filters.
     */
    public boolean isBannerReady(){
        try{
            return (validBannerAd.size()>0);
        }
        catch(Exception e){

        }

        return false;
    }

    public boolean isBannerShowed(){
        try{
            for(int i=0;i<validBannerAd.size();i++){
                if(validBannerAd.get(i).IsBannerShowed())
                    return true;
            }
        }
        catch(Exception e){

        }
        return false;
    }

    /**
     * Weighted random pick among enabled banners: seeds 3 and 1 give a total of 4, a draw of 0..2
     * lands under the first seed, and a draw of 3 is reduced to 0, which is under the second seed,
     * giving a 75/25 split. A zero total hides every banner.
     */
    public void showAd(){
        Log.e("admgr","showAd");
        // Set before the readiness check so the periodic refresh retries once banners arrive.
        wantShowBannAd=true;

        try {
            if (validBannerAd.size() <= 0)
                return;

            int randomBarSeed = 0;
            for (int i = 0; i < validBannerAd.size(); i++) {
                BannerAdObj tmpBanner = validBannerAd.get(i);
                if (isAdEnable(tmpBanner.toString()))
                    randomBarSeed += tmpBanner.GetRandSeed();
            }
            Log.e("admgr","showAd randomBarSeed="+randomBarSeed);
            if(randomBarSeed==0){
                hideAd();
                return;
            }

            int selRandSeed = (int) (Math.random() * randomBarSeed);
            for (int i = 0; i < validBannerAd.size(); i++) {
                BannerAdObj tmpBanner = validBannerAd.get(i);
                if (isAdEnable(tmpBanner.toString())) {
                    int curRand = tmpBanner.GetRandSeed();
                    if (curRand > selRandSeed) {
                        // Other visible banners are hidden first, so at most one banner chosen
                        // here stays on screen.
                        for (int j = 0; j < validBannerAd.size(); j++) {
                            BannerAdObj tmpHideBanner = validBannerAd.get(j);
                            if (tmpHideBanner.IsBannerShowed() && tmpHideBanner != tmpBanner)
                                tmpHideBanner.Show(false);
                        }

                        showBannAd = true;
                        tmpBanner.Show(true);
                        return;
                    } else {
                        selRandSeed -= curRand;
                    }
                }
            }

            hideAd();
        }
        catch(Exception e){
            Log.e("admgr",e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Clears both flags and hides every visible banner; the refresh handler restores
     * wantShowBannAd after calling it.
     */
    public void hideAd(){
        Log.e("admgr","hideAd");
        showBannAd=false;
        wantShowBannAd=false;
        for(int i=0;i<validBannerAd.size();i++){
            BannerAdObj tmpHideBanner=validBannerAd.get(i);
            if(tmpHideBanner.IsBannerShowed())
                tmpHideBanner.Show(false);
        }
    }

    /**
     * Day numbers come from epoch seconds / 86400 (UTC), so lastVideoTime 86399 and now 86400
     * count as a new day after one second and refill the quota. This check changes lastVideoLeft,
     * and any registered video that is ready counts, filtered or not.
     */
    public boolean isVideoAdReady(){
        long curTime=System.currentTimeMillis()/1000;
        if(curTime/86400-lastVideoTime/86400>=1)
            lastVideoLeft=videotimes_daylimit;
        if(lastVideoLeft<=0)
            return false;

        for(int i=0;i<lVideoAd.size();i++){
            VideoAdObj vad=lVideoAd.get(i);
            if(vad.IsVideoReady())
                return true;
        }

        return false;
    }

    /**
     * The quota is consulted by isVideoAdReady; this posted path only counts lastVideoLeft down.
     */
    public void showVideoAd(){
        handler.sendEmptyMessage(HANDLE_SHOW_VIDEO);
    }

    /**
     * Nothing happens while any registered video is already on screen.
     */
    private void _showVideoAd(){
        try {
            for (int i = 0; i < lVideoAd.size(); i++) {
                VideoAdObj vad = lVideoAd.get(i);
                if (vad.IsVideoShow()) {
                    Log.e("Show Video", "video showing");
                    return;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return;
        }

        // [video_sel_model] 0 rotates through indices; any other number takes the lowest ready
        // index.
        int sel_tp=0;
        try {
            String recmdstr = GetCfgString("[video_sel_model]", context);
            if (recmdstr != null && recmdstr.length() != 0)
                sel_tp = Integer.parseInt(recmdstr);
        }
        catch(Exception e){
        }

        try{

            // Candidates keep the ascending index order of lVideoAd, after the enable filter.
            ArrayList<VideoAdObj> validVideo=new ArrayList<>();
            for(int i=0;i<lVideoAd.size();i++){
                VideoAdObj vad=lVideoAd.get(i);
                if(isAdEnable(vad.toString()))
                    validVideo.add(vad);
            }

            VideoAdObj showVideo=null;

            //负载均衡
            if(sel_tp==0){
                /*找到最小的index*/
                int minIndex=-1;
                for(int i=0;i<validVideo.size();i++){
                    int curIndex=validVideo.get(i).GetIndex();
                    if(minIndex==-1||curIndex<minIndex){
                        minIndex=curIndex;
                    }
                }

                // Rotation: with indices 1, 2 and 3 ready and 2 shown last, the next pick is 3;
                // with 3 last, nothing is above it, so firstVideo 1 is used; with 1 last, which is
                // the minimum, lastIndex becomes -1 and 2 is picked.
                int lastIndex=lastVideoAd==null?-1:lastVideoAd.GetIndex();
                if(lastIndex==minIndex){
                    lastIndex=-1;
                }


                VideoAdObj firstVideo=null;
                for(int i=0;i<validVideo.size();i++){
                    VideoAdObj vad=validVideo.get(i);
                    if(vad.IsVideoReady()){
                        if(firstVideo==null)
                            firstVideo=vad;
                        // With no previous video, the first clause holds for every ready ad, so
                        // the last ready one in list order is picked.
                        if((lastVideoAd==null)||(vad!=lastVideoAd&&vad.GetIndex()>lastIndex&&(showVideo==null||showVideo.GetIndex()>vad.GetIndex())))
                            showVideo=vad;
                    }
                }

                if(showVideo==null)
                    showVideo=firstVideo;
                lastVideoAd=showVideo;
            }
            //优先级排序
            else{
                for(int i=0;i<validVideo.size();i++){
                    VideoAdObj vad=validVideo.get(i);
                    if(vad.IsVideoReady()){
                        if((showVideo==null||showVideo.GetIndex()>vad.GetIndex()))
                            showVideo=vad;
                    }
                }
                lastVideoAd=showVideo;
            }

            // lastVideoAd holds the chosen video here and becomes null when none is ready.
            if(lastVideoAd==null){
                Log.e("Show Video","no ad");
                return;
            }
            lastVideoAd.ShowVideo();
            Log.e("Show Video",lastVideoAd.toString());

            long curTime = System.currentTimeMillis() / 1000;
            // The day check is repeated so the first video of a new day starts from the full
            // quota: a limit of 20 becomes 20, then 19.
            if (curTime / 86400 - lastVideoTime / 86400 >= 1) {
                lastVideoLeft = videotimes_daylimit;
            }

            lastVideoTime = curTime;
            lastVideoLeft--;
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public int getFullAdIntervalSec(){
        return fullad_intervalsec;
    }

    public int getPrimateadAdIntervalSec(){
        return primatead_intervalsec;
    }

    /**
     * Success with a priority of 0 or more stores the ad under that key only if the key is free; a
     * negative priority calls Show(false) without storing. On failure the first key mapped to this
     * object is removed, and returning at once avoids further iteration over the modified keySet.
     */
    public void onFullAdFinish(FullAdObj fullObj,boolean successed,int show_priority){
        if(successed){
            if(show_priority>=0) {
                if (!validFullAd.containsKey(show_priority)) {
                    validFullAd.put(show_priority, fullObj);
                }
            }
            /*是即时展示的广告*/
            else{
                fullObj.Show(false);
            }
        }
        else{
            if(validFullAd.containsValue(fullObj)){
                for(int i:validFullAd.keySet()){
                    if(validFullAd.get(i)==fullObj){
                        validFullAd.remove(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Removes the object the same way failure does in onFullAdFinish, so a later selection cannot
     * pick it.
     */
    public void ClearCurFullAd(FullAdObj thisFullObj){
        //从有效全屏广告中移除该广告
        if(validFullAd.containsValue(thisFullObj)){
            for(int i:validFullAd.keySet()){
                if(validFullAd.get(i)==thisFullObj){
                    validFullAd.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Post-increment: the first caller gets 25, the next 26.
     */
    public int GetFullAdIdCounter(){
        return fullAdIdCounter++;
    }

    public int GetVideoAdIdCounter(){
        return videoAdIdCounter++;
    }

    /**
     * Stores the placement for banners that arrive later and applies it to the banners already
     * valid.
     */
    public void topAd(boolean istop,int horizontal){
        topBarAd=istop;
        horizontalBarAd=horizontal;
        for(int i=0;i<validBannerAd.size();i++) {
            BannerAdObj bad = validBannerAd.get(i);
            bad.TopAd(istop, horizontal);
        }
    }

    /**
     * The stored placement is applied before the banner joins the valid list; failures and
     * show_priority are ignored.
     */
    public void onBannerAdFinish(BannerAdObj bannerObj,boolean successed,int show_priority){
        if(successed) {
            if (!validBannerAd.contains(bannerObj)) {
                bannerObj.TopAd(topBarAd,horizontalBarAd);
                validBannerAd.add(bannerObj);
            }
        }
    }

    public void onVideoAdFinish(VideoAdObj videoObj,boolean successed,int show_priority){

    }

    /**
     * Forwards only the success flag to the listener given to Init, doing nothing if none was
     * given.
     */
    public void onVideoAdCompleted(VideoAdObj videoObj,boolean successed){
        if(videoAdListener!=null)
            videoAdListener.onVideoAdCompleted(successed);
    }
}
