/*
 * Loads and shows one interstitial ad picture, kept as a single shared instance so that every
 * caller sees the same load state. Init checks that the shared SDK is initialized, then stores the
 * context, the listener and a Handler. Load runs on a background thread: it picks one "fullN"
 * entry from the SDK config by random, sequential or weighted mode. It then downloads that entry's
 * picture for the current screen orientation into a cache file named by the URL's MD5 and, if
 * EnableNavitePic asked for it, the other orientation's picture too. Listener callbacks and the
 * activity start are posted through the Handler, so Init must come before Load and Show. After a
 * load, IsReady, Show, the picture getters, GetUrl and OpenAdUrl all read the fields it filled.
 */
package com.garvivik;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

// 插屏广告介绍：\n
// 调用内容 \n
// Wedo1Page.Share().EnableNavitePic(true, true); \n
// Wedo1Page.Share().Load(); \n
// if(Wedo1Page.Share().IsReady()) Wedo1Page.Share().Show(); \n
// \n
public class Wedo1Page {

    /**
     * Sets the same defaults as the field initializers; protected so callers go through Share.
     */
    protected Wedo1Page()
    {
        nCurIndex = 0;
        strCurAdCfg = "";
        strPicPath = "";

        bPicIsZip = false;
        strDrawableFormat = "";

        bOrientationH = false;
        bOrientationV = false;
        strNavitePicH = "";
        strNavitePicV = "";
        strDrawableFormatH = "";
        strDrawableFormatV = "";
    }

    static Wedo1Page instance;
    /**
     * Creates the instance lazily on the first call and returns that same object afterwards, so
     * every caller shares one set of load fields.
     */
    public static Wedo1Page Share()
    {
        if(instance != null) return instance;
        instance = new Wedo1Page();
        return instance;
    }

    Context context;
    Wedo1SDK sdk;
    Wedo1PageListener _Listener;
    Handler handler;

    /**
     * Returns false and leaves context, listener and handler unset when the SDK is not
     * initialized; Load then refuses to run because context is still null. The Handler is bound to
     * the Looper of the thread calling Init, so every listener callback and the activity start run
     * on that thread.
     */
    public boolean Init(Context _context, Wedo1PageListener _listener)
    {
        sdk = Wedo1SDK.Share();
        if(!sdk.isInit)
        {
            if(sdk.mLogFlag) Log.i("WEDO1", "SDK未初始化成功，插屏广告初始化失败");
            return false;
        }
        if(sdk.mLogFlag) Log.i("WEDO1", "插屏广告开始初始化");
        context = _context;
        _Listener = _listener;
        handler = new Handler();

        return true;
    }

    /**
     * 1-based index of the last chosen "fullN" entry; it is kept between loads so sequential mode
     * resumes after it.
     */
    int nCurIndex = 0;
    /**
     * Config text of the chosen entry and the local file of its picture for the orientation at
     * load time; IsReady needs both to be non-empty.
     */
    String strCurAdCfg = "";
    String strPicPath = "";

    /**
     * Describe the most recent DownloadPic call only, so when both orientations are downloaded
     * they reflect the second picture.
     */
    boolean bPicIsZip = false;
    String strDrawableFormat = "";

    /**
     * Set through EnableNavitePic; each one asks Load to also fetch the picture for that
     * orientation when it is not the current one.
     */
    boolean bOrientationH = false;
    boolean bOrientationV = false;
    String strNavitePicH = "";
    String strNavitePicV = "";
    String strDrawableFormatH = "";
    String strDrawableFormatV = "";

    /**
     * Takes effect on the next Load. The flag for the orientation current at load time is not
     * read, because that picture is always fetched.
     */
    public void EnableNavitePic(boolean _h, boolean _v)
    {
        bOrientationH = _h;
        bOrientationV = _v;
    }

    public void Show()
    {
        // Without a downloaded picture nothing happens and no callback fires.
        if(strPicPath == null || strPicPath.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(context, Wedo1PageActivity.class);
                    // Starting an activity from a Context that is not an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    safedk_Context_startActivity(context, intent);
                }
                catch (Exception e)
                {
                    if(Wedo1SDK.Share().mLogFlag) Log.e("WEDO1", e.toString());
                }
            }
        });
    }

    /**
     * Logs the call through the imported Logger, then starts the activity; a null intent is
     * ignored.
     */
    public static void safedk_Context_startActivity(Context p0, Intent p1)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(p1 == null) return;
        p0.startActivity(p1);
    }

    public boolean IsReady()
    {
        // Load clears both fields before its thread starts, so this returns false while a load is
        // still running.
        return !strCurAdCfg.isEmpty() && !strPicPath.isEmpty();
    }

    public void Load()
    {
        if(sdk == null || !sdk.isInit || sdk.strCfg.isEmpty() || context == null)
        {
            Log.e("WEDO1", "SDK未初始化");
            return;
        }
        // Clearing these first keeps IsReady false and makes Show do nothing until the new
        // picture's path is stored.
        strCurAdCfg = "";
        strPicPath = "";

        strNavitePicH = "";
        strNavitePicV = "";
        strDrawableFormat = "";

        new Thread(){
            @Override
            public void run()
            {
                try {
                    String strTemp = "";

                    // fullmodel:
                    // 0 随机模式
                    // 1 顺序模式
                    // 2 权重模式
                    int nAdModel = 0;
                    // A missing or empty "fullmodel" keeps random mode, and any number other than
                    // 1 or 2 also falls through to random. Non-numeric text throws, and the outer
                    // catch reports that through OnLoaded(false, ...).
                    strTemp = EngineUtil.GetCfgValue(sdk.strCfg, "fullmodel");
                    if(strTemp != null && !strTemp.isEmpty())
                        nAdModel = Integer.parseInt(strTemp);

                    if(nAdModel == 1) // 顺序模式
                    {
                        // Advances from the previous index, wrapping from 50 back to 1, and tries
                        // at most 50 slots; the first non-empty entry wins. Example: with
                        // nCurIndex 50 and only full1 and full3 set, this load takes full1 and the
                        // next one starts at 2 and takes full3.
                        for(int i=0; i<50; i++)
                        {
                            nCurIndex ++;
                            if(nCurIndex > 50) nCurIndex=1;

                            strTemp = EngineUtil.GetCfgValue(sdk.strCfg, "full" + nCurIndex);
                            if(strTemp == null || strTemp.isEmpty()) continue;

                            strCurAdCfg = strTemp;

                            if(sdk.mLogFlag) Log.i("WEDO1", "插屏根据索引获取配置:" +strTemp);

                            break;
                        }
                    }
                    else if(nAdModel == 2) // 权重模式
                    {
                        // The first pass sums the weights of the non-empty entries; an entry whose
                        // weight is missing or not numeric adds nothing.
                        long total_weight = 0;
                        for (int i=1; i<=50; i++){

                            strTemp = EngineUtil.GetCfgValue(sdk.strCfg, "full" + i);
                            if(strTemp == null || strTemp.isEmpty()) continue;

                            String strWeight = EngineUtil.GetStrValue(strTemp, "weight");
                            if(strWeight != null && !strWeight.isEmpty())
                            {
                                try { total_weight += Integer.parseInt(strWeight); }
                                catch (Exception e) {
                                    if(sdk.mLogFlag) Log.e("WEDO1", "插屏权重数值出错:" +strTemp);
                                }
                            }
                            else
                            {
                                if(sdk.mLogFlag) Log.e("WEDO1", "插屏权重数值出错:" +strTemp);
                            }
                        }
                        // With a total of zero, no entry is chosen and the load ends further down
                        // without any callback.
                        if(total_weight > 0)
                        {
                            long curtime = System.currentTimeMillis();
                            // The clock's milliseconds modulo the total give a pick in the range 0
                            // to total-1.
                            long select_index = curtime % total_weight;

                            // The second pass subtracts each weight until the pick falls below
                            // one. Example: full1 weight 3 and full2 weight 5 give a total of 8; a
                            // time ending ...13 gives 13%8=5; since 5 is not below 3 it drops to
                            // 2, and 2<5 picks full2. An entry whose weight fails to parse throws
                            // here and is skipped without subtracting, matching its zero in the
                            // first pass.
                            for (int i=1; i<=50; i++){

                                strTemp = EngineUtil.GetCfgValue(sdk.strCfg, "full" + i);
                                if(strTemp == null || strTemp.isEmpty()) continue;

                                try {
                                    String strWeight = EngineUtil.GetStrValue(strTemp, "weight");
                                    long weight = Integer.parseInt(strWeight);

                                    if(select_index < weight)
                                    {
                                        nCurIndex = i;
                                        strCurAdCfg = strTemp;

                                        if(sdk.mLogFlag) Log.i("WEDO1", "根据权重获取配置:" +strTemp);

                                        break;
                                    }
                                    select_index -= weight;
                                } catch (Exception e) {
                                    if(sdk.mLogFlag) Log.i("WEDO1", e.toString());
                                }
                            }
                        }
                    }

                    else // 随机模式
                    {
                        // Collects the indices of the non-empty entries. Only this mode reports an
                        // empty config to the listener.
                        ArrayList<Integer> arrIndex = new ArrayList<Integer>();
                        for (int i=1; i<=50; i++){

                            strTemp = EngineUtil.GetCfgValue(sdk.strCfg, "full" + i);
                            if(strTemp == null || strTemp.isEmpty()) continue;

                            arrIndex.add(i);
                        }

                        if(arrIndex.size()==0)
                        {
                            if(sdk.mLogFlag) Log.e("WEDO1", "插屏广告未配置");
                            // 配置为空
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(_Listener != null)
                                            _Listener.OnLoaded(false, "插屏广告未配置");
                                    }
                                    catch (Exception e)
                                    {
                                        if(sdk.mLogFlag) Log.e("WEDO1", e.toString());
                                    }
                                }
                            });
                            return;
                        }
                        // Example: set entries [2,5,9] and milliseconds%3 = 1 select full5.
                        int select_index = (int)(System.currentTimeMillis()%arrIndex.size());
                        nCurIndex = arrIndex.get(select_index);
                        strTemp = EngineUtil.GetCfgValue(sdk.strCfg, "full" + nCurIndex);
                        strCurAdCfg = strTemp;

                        if(sdk.mLogFlag) Log.i("WEDO1", "插屏随机获取配置:" +strTemp);
                    }

                    // Reached with nothing chosen only in sequential or weighted mode, and it ends
                    // the load without notifying the listener.
                    if(strCurAdCfg == null || strCurAdCfg.isEmpty())
                        // 配置为空
                        return;

                    String strDir = "";
                    // picType 1 means landscape and uses "pic_h"; 2 means portrait and uses
                    // "pic_v". Portrait is the default, including when reading the configuration
                    // throws.
                    int picType = 2;
                    try {
                        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
                            strDir = EngineUtil.GetStrValue(strCurAdCfg, "pic_h");
                            picType = 1;
                        } else {// 竖屏
                            strDir = EngineUtil.GetStrValue(strCurAdCfg, "pic_v");
                            picType = 2;
                        }
                    }
                    catch (Exception e)
                    {
                        strDir = EngineUtil.GetStrValue(strCurAdCfg, "pic_v");
                        picType = 2;
                        Log.e("WEDO1", e.toString());
                    }

                    // Only this download gets the listener, so it alone fires OnLoaded and sets
                    // strPicPath. An empty picture URL returns "" with no callback at all.
                    strPicPath = DownloadPic(strDir, _Listener);

                    if(strPicPath.length() > 0)
                    {
                        // The format is copied right away, because the second DownloadPic
                        // overwrites strDrawableFormat.
                        if(picType==2) {
                            strNavitePicV = strPicPath;
                            strDrawableFormatV = strDrawableFormat;

                            if(bOrientationH)
                            {
                                strDir = EngineUtil.GetStrValue(strCurAdCfg, "pic_h");
                                // A null listener stops a second OnLoaded and keeps strPicPath
                                // unchanged; a failed download leaves this orientation's path "".
                                strNavitePicH = DownloadPic(strDir, null);
                                strDrawableFormatH = strDrawableFormat;
                            }
                        }
                        else if(picType==1)
                        {
                            strNavitePicH = strPicPath;
                            strDrawableFormatH = strDrawableFormat;

                            if(bOrientationV)
                            {
                                strDir = EngineUtil.GetStrValue(strCurAdCfg, "pic_v");
                                strNavitePicV = DownloadPic(strDir, null);
                                strDrawableFormatV = strDrawableFormat;
                            }
                        }
                    }
                }
                catch (final Exception e)
                {
                    // Any exception thrown in the thread, parsing and downloads included, is
                    // reported as OnLoaded(false, message) on the Handler thread.
                    Log.e("WEDO1", e.toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(_Listener != null)
                                _Listener.OnLoaded(false, e.toString());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Caches the file under the MD5 of the URL in EngineUtil.GetFilePath's directory and reuses an
     * existing file without downloading again. It returns the local path, or "" for an empty URL
     * (no callback) or a failed download (failure callback). As a side effect it sets bPicIsZip
     * and, for a non-archive URL, sets strDrawableFormat to the lower-cased text after the last
     * dot, e.g. "Banner.PNG" gives "png".
     */
    private String DownloadPic(String pic, final Wedo1PageListener listener)
    {
        if(pic == null || pic.isEmpty()) return "";

        final String original_url = pic;

        String lower = original_url.toLowerCase();

        // Any URL whose lower-cased form ends in "zip" counts as an archive; the format is then
        // left as it was.
        bPicIsZip = lower.endsWith("zip");

        if(!bPicIsZip) {
            int pos = lower.lastIndexOf('.');
            if (pos >= 0) {
                strDrawableFormat = lower.substring(pos + 1);
            }
        }

        String MD5_str = EngineUtil.GetMD5(original_url);
        String FilePath = EngineUtil.GetFilePath(context);

        // The cache name has no extension, so the picture type is kept only in strDrawableFormat.
        String newFile = FilePath + File.separator + MD5_str;
        File file = new File(newFile);
        if (file.exists())
        {
            // The load's own picture is stored before its callback is posted, so IsReady and Show
            // work inside OnLoaded.
            if(listener != null) strPicPath = newFile;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(listener != null)
                            listener.OnLoaded(true, "");
                    }
                    catch (Exception e)
                    {
                        if(sdk.mLogFlag) Log.e("WEDO1", e.toString());
                    }
                }
            });
            if(sdk.mLogFlag) Log.i("WEDO1", "插屏广告文件已存在:"+original_url);
        }
        else
        {
            // Blocks the calling thread until the download finishes; Load calls this from its
            // background thread.
            boolean bIsOK = EngineUtil.downloadFile(original_url, newFile);
            if (bIsOK) {
                if(listener != null) strPicPath = newFile;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(listener != null)
                                listener.OnLoaded(true, "");
                        }
                        catch (Exception e)
                        {
                            if(sdk.mLogFlag) Log.e("WEDO1", e.toString());
                        }
                    }
                });
                if(sdk.mLogFlag) Log.i("WEDO1", "插屏下载广告文件成功:"+original_url);
            }
            else
            {
                if(sdk.mLogFlag) Log.e("WEDO1", "插屏下载广告文件出错:"+original_url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(listener != null)
                                listener.OnLoaded(false, "插屏下载广告文件出错:"+original_url);
                        }
                        catch (Exception e)
                        {
                            if(sdk.mLogFlag) Log.e("WEDO1", e.toString());
                        }
                    }
                });
                return "";
            }
        }
        return newFile;
    }

    /**
     * For an archive it returns the "ad.jpg" entry, falling back to "ad.png"; otherwise it decodes
     * the landscape file. The archive choice comes from the latest download and applies to both
     * orientations.
     */
    public BitmapDrawable GetDrawableH()
    {
        BitmapDrawable bms = null;
        if(bPicIsZip)
        {
            bms = EngineUtil.FindZipPic(strNavitePicH, "ad.jpg");
            if(bms == null)
            {
                bms = EngineUtil.FindZipPic(strNavitePicH, "ad.png");
            }
        }
        else
        {
            bms = new BitmapDrawable(strNavitePicH);
        }

        return bms;
    }

    /**
     * Returns the raw landscape bytes and, as a side effect, sets strDrawableFormat so that a
     * later GetNavitePicFormat matches them: from the archive entry found, or from the format
     * stored for landscape at load time. Any exception, such as an empty path, yields null.
     */
    public byte[] GetNavitePicH()
    {
        try {
            if(bPicIsZip)
            {
                byte[] bs = EngineUtil.FindZipData(strNavitePicH, "ad.jpg");
                if(bs == null)
                {
                    bs = EngineUtil.FindZipData(strNavitePicH, "ad.png");
                    strDrawableFormat = "png";
                }
                else
                {
                    strDrawableFormat = "jpg";
                }
                return bs;
            }
            else
            {
                strDrawableFormat = strDrawableFormatH;

                File file = new File(strNavitePicH);
                InputStream is = new FileInputStream(file);
                byte[] gifByte = new byte[is.available()];
                is.read(gifByte);
                is.close();
                return gifByte;
            }
        }
        catch (Exception e)
        {
            if(Wedo1SDK.Share().mLogFlag) Log.e("WEDO1", e.toString());
            return null;
        }
    }

    /**
     * Mirror of GetNavitePicH for the portrait picture and its stored format.
     */
    public byte[] GetNavitePicV()
    {
        try {
            if(bPicIsZip)
            {
                byte[] bs = EngineUtil.FindZipData(strNavitePicV, "ad.jpg");
                if(bs == null)
                {
                    bs = EngineUtil.FindZipData(strNavitePicV, "ad.png");
                    strDrawableFormat = "png";
                }
                else
                {
                    strDrawableFormat = "jpg";
                }
                return bs;
            }
            else
            {
                strDrawableFormat = strDrawableFormatV;

                File file = new File(strNavitePicV);
                InputStream is = new FileInputStream(file);
                byte[] gifByte = new byte[is.available()];
                is.read(gifByte);
                is.close();
                return gifByte;
            }
        }
        catch (Exception e)
        {
            if(Wedo1SDK.Share().mLogFlag) Log.e("WEDO1", e.toString());
            return null;
        }
    }

    /**
     * Reads the "url" key of the chosen entry.
     */
    public String GetUrl()
    {
        return EngineUtil.GetStrValue(strCurAdCfg, "url");
    }

    /**
     * Holds whatever the last download or byte getter wrote, so call it after GetNavitePicH or
     * GetNavitePicV to get the format of that picture.
     */
    public String GetNavitePicFormat()
    {
        return strDrawableFormat;
    }

    /**
     * Uses strPicPath, the picture for the orientation that was current when Load ran, not the
     * orientation at call time.
     */
    public BitmapDrawable GetDrawable()
    {
        BitmapDrawable bms = null;
        if(bPicIsZip)
        {
            bms = EngineUtil.FindZipPic(strPicPath, "ad.jpg");
            if(bms == null)
            {
                bms = EngineUtil.FindZipPic(strPicPath, "ad.png");
            }
        }
        else
        {
            bms = new BitmapDrawable(strPicPath);
        }

        return bms;
    }

    /**
     * Passes cp_data through to EngineUtil.OpenAppUrl unchanged; with no "url" in the chosen entry
     * it only logs.
     */
    public void OpenAdUrl(String cp_data)
    {
        String url = EngineUtil.GetStrValue(strCurAdCfg, "url");
        if(Wedo1SDK.Share().mLogFlag) Log.i("WEDO1", "打开链接" +url);
        if(url != null && !url.isEmpty()){

            EngineUtil.OpenAppUrl(context, url, cp_data);

            if(sdk.mLogFlag) Log.i("WEDO1", "点击全屏广告:" +url);
        }
        else
        {
            if(sdk.mLogFlag) Log.e("WEDO1", "点击无链接全屏广告");
        }
    }
}
