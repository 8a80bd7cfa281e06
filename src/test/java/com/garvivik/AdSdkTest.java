/*
 * Robolectric tests of the ad SDK as Wedo1 drives it: config download, zip caching and cleanup,
 * loading the own full-screen ad and showing it in WD1Main, store clicks, the quit and rate
 * dialogs, native ads handed to a JNI callback, config values passed on to AdMgr, and AdEntry's
 * tag parsing. Most tests serve a config and zips through AdTestBase, build a bare AdMgr on a
 * plain activity, create Wedo1 on it, and wait on AdMgr or Ad for the load before acting.
 */
package com.garvivik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.engine.AdMgr;
import com.engine.IWD1JniCallback;
import com.engine.Wedo1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest extends AdTestBase {
    /**
     * Package names used as ad ids; STORE is the web store prefix that a market link becomes in
     * AdFileHelper.recordClick when Google Play is not installed.
     */
    static final String OTHER = "com.example.othergame";
    static final String THIRD = "com.example.thirdgame";
    static final String STORE = "https://play.google.com/store/apps/details?id=";

    Activity act;
    AdMgr mgr;
    Wedo1 wedo1;

    /**
     * Creating Wedo1 starts the SDK; isCn chooses the Chinese config and image, as
     * aChineseBuildFetchesTheChineseConfigAndTakesAdJpg checks.
     */
    void startThroughWedo1(boolean isCn) {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        mgr = new AdMgr();
        mgr.Init(act, new RelativeLayout(act), null, null, null, false);
        wedo1 = new Wedo1(mgr, act, isCn);
    }

    void serveOneAd(String... zipEntries) throws Exception {
        // One link ad whose click target is a market link; [wedo1]0 gives the own ad slot 0.
        serveConfig("en", "[interval]0", "[wedo1]0", ad(1, OTHER, "1", "link", "market://details?id=" + OTHER));
        serveZip(OTHER, zipEntries);
    }

    void loadOneAd() throws Exception {
        // These three entries cover every image that loadOneAd's callers read.
        serveOneAd("ad_v.jpg", "ad.jpg", "icon.png");
        startThroughWedo1(false);
        waitFor("the ad is loaded", mgr::isSelfAdReady);
    }

    @Test
    public void startLoadsAnAdThatShowsOpensTheStoreAndLoadsTheNext() throws Exception {
        // Two ads: the first is loaded and shown, the second must load once the first closes.
        serveConfig("en", "[interval]0", "[wedo1]0", ad(1, OTHER, "1", "link", "market://details?id=" + OTHER),
                ad(2, THIRD, "1", "link", THIRD));
        serveZip(OTHER, "ad_v.jpg", "ad.jpg");
        serveZip(THIRD, "ad.jpg");
        startThroughWedo1(false);
        waitFor("the ad is loaded", mgr::isSelfAdReady);
        assertTrue(Ad.IsAdReady());
        // The downloaded config is kept as remote, and the zip in the ad's own folder.
        assertTrue(new File(CACHE + "remote").isFile());
        assertTrue(new File(CACHE + OTHER + "/ad.zip").isFile());

        // Showing through Wedo1 starts WD1Main, whose only view shows Ad.currentAdImage.
        wedo1.Show(true);
        Intent shown = shadowOf(act).getNextStartedActivity();
        assertEquals(WD1Main.class.getName(), shown.getComponent().getClassName());
        WD1Main main = Robolectric.buildActivity(WD1Main.class, shown).setup().get();
        ImageView image = (ImageView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(Ad.currentAdImage, image.getDrawable());
        // Outside China ad_v.jpg is taken; its test image is 320 wide, against 480 for ad.jpg in
        // the Chinese test.
        assertEquals("ad_v.jpg is taken outside China", 320, Ad.currentAdImage.getBitmap().getWidth());
        assertTrue(wedo1.IsShow());

        // A tap opens the web store, as Google Play is not installed, finishes WD1Main, which ends
        // IsShow, and starts the next load.
        image.performClick();
        assertEquals(STORE + OTHER, shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());
        assertFalse(wedo1.IsShow());
        // The second success log marks the next load, which leaves THIRD's zip in the cache.
        waitFor("the next ad is loaded", () -> countLogs("wedo1", "ad loaded sucess") == 2);
        assertTrue(new File(CACHE + THIRD + "/ad.zip").isFile());
    }

    @Test
    public void anAdOfNoSlotShowsAsSoonAsItLoads() throws Exception {
        // [wedo1]-1 gives the own ad no slot, so it is shown as soon as it loads, with no show
        // call.
        serveConfig("en", "[interval]0", "[wedo1]-1", ad(1, OTHER, "1", "link", OTHER));
        serveZip(OTHER, "ad.jpg");
        startThroughWedo1(false);
        waitFor("the ad shows", () -> shadowOf(act).peekNextStartedActivity() != null);
        assertEquals(WD1Main.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aConfigWithoutIntervalLoadsAdsWhateverTheirOrder() throws Exception {
        // Without [interval], ads with orders 1, 0 and 21 are all tried; only THIRD's zip is
        // served, and it is the one cached and loaded.
        serveConfig("en", "[wedo1]0", ad(1, OTHER, "1", "link", OTHER), ad(2, "com.example.zero", "1", "link", OTHER),
                "[ad2_order]0", ad(3, THIRD, "1", "link", THIRD), "[ad3_order]21");
        serveZip(THIRD, "ad.jpg");
        startThroughWedo1(false);
        waitFor("the ad is loaded", mgr::isSelfAdReady);
        assertTrue(new File(CACHE + THIRD + "/ad.zip").isFile());
    }

    @Test
    public void anAdWhoseZipFailsEndsInAFailedLoad() throws Exception {
        // No zip is served, so the download fails and the load ends with neither Ad nor AdMgr
        // ready.
        serveConfig("en", "[interval]0", "[wedo1]0", ad(1, OTHER, "1", "link", "market://details?id=" + OTHER));
        startThroughWedo1(false);
        waitFor("the load fails", () -> logged("wedo1", "ad loaded download image failed!"));
        assertFalse(Ad.IsAdReady());
        assertFalse(mgr.isSelfAdReady());
    }

    @Test
    public void aCachedAdIsKeptAndAnAdThatLeftTheConfigIsDeleted() throws Exception {
        // No [wedo1] tag here, so readiness is read from Ad.IsAdReady.
        serveConfig("en", "[interval]0", ad(1, OTHER, "1", "link", OTHER), ad(2, THIRD, "1", "link", THIRD));
        serveZip(OTHER, "ad.jpg");
        serveZip(THIRD, "ad.jpg");
        startThroughWedo1(false);
        waitFor("the first ad is loaded", Ad::IsAdReady);
        // A second LoadAd fetches the second ad; both loads must log their end before restarting.
        Ad.LoadAd(act);
        waitFor("the second ad is loaded", () -> new File(CACHE + THIRD + "/ad.zip").isFile());
        waitFor("both loads end", () -> countLogs("wedo1", "ad loaded") == 2);
        File kept = new File(CACHE + OTHER + "/ad.zip");
        // An old timestamp on the cached zip shows whether the restart downloads it again.
        kept.setLastModified(1000000L);

        restartSdk();
        // The new config lists only OTHER: its zip, still present, makes the entry valid and is
        // reused, while THIRD's folder is deleted.
        serveConfig("en", "[interval]0", ad(1, OTHER, "1", "link", OTHER));
        startThroughWedo1(false);
        waitFor("the cached ad is loaded", Ad::IsAdReady);
        assertEquals("not downloaded again", 1000000L, kept.lastModified());
        assertFalse(new File(CACHE + THIRD).exists());
    }

    @Test
    public void quitAdShowsTheRateDialogOrTheQuitDialog() throws Exception {
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        // With no ad loaded, ShowQuitAd shows a rate dialog: positive opens this app's web store
        // page, negative finishes the activity.
        Ad.ShowQuitAd(plain);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(STORE + PKG, shadowOf(plain).getNextStartedActivity().getDataString());
        Ad.ShowQuitAd(plain);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(plain.isFinishing());

        // With an ad loaded, the quit dialog holds the ad image (id 2, a RoundedImageView), a view
        // with id 1 that has a background, a support view (id 3), and yes and cancel as the box's
        // children 3 and 4.
        loadOneAd();
        Ad.ShowQuitAd(act);
        Dialog quit = ShadowDialog.getLatestDialog();
        View adImage = quit.findViewById(2);
        assertTrue(adImage instanceof RoundedImageView);
        assertSame(Ad.currentAdImage, ((ImageView) adImage).getDrawable());
        assertTrue(((ImageView) quit.findViewById(1)).getBackground() != null);
        ViewGroup box = (ViewGroup) adImage.getParent();
        View support = quit.findViewById(3), yes = box.getChildAt(3), cancel = box.getChildAt(4);

        // Support opens this app's market page as a market link; the ad image opens the ad's store
        // page, logs a click with the ad title and closes the dialog.
        support.performClick();
        assertEquals("market://details?id=" + PKG, shadowOf(act).getNextStartedActivity().getDataString());
        adImage.performClick();
        assertEquals(STORE + OTHER, shadowOf(act).getNextStartedActivity().getDataString());
        assertTrue(logged("GoogleAnalytics", "screen=Title 1####ClickAdEvent"));
        assertFalse(quit.isShowing());

        // Cancel (child 4) closes the dialog without finishing; yes (child 3) finishes the
        // activity.
        Ad.ShowQuitAd(act);
        quit = ShadowDialog.getLatestDialog();
        ((ViewGroup) quit.findViewById(2).getParent()).getChildAt(4).performClick();
        assertFalse(quit.isShowing());
        assertFalse(act.isFinishing());
        Ad.ShowQuitAd(act);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(2).getParent()).getChildAt(3).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void jniAdHandsItsImagesToTheCallbackAndSendsClicksAndShows() throws Exception {
        loadOneAd();
        // Holds the ad image, its three strings joined, the icon image and the icon's title
        // string.
        final Object[] got = new Object[4];
        wedo1.jniCallback = new IWD1JniCallback() {
            public void OnSetWD1Ad(int size, byte[] image, String title, String sub, String pkg) {
                got[0] = image;
                got[1] = title + " " + sub + " " + pkg;
            }

            public void OnSetWD1AdIcon(int size, byte[] image, String title, String sub, String pkg) {
                got[2] = image;
                got[3] = title;
            }
        };
        // Pushes ad 1's ad.jpg and icon.png bytes from the cached zip to the callback set on
        // wedo1; the expected strings fix which value arrives in which argument: ad1.jpg, then the
        // package, then the ad title.
        Ad.SetJniAd(1, true);
        String zip = CACHE + OTHER + "/ad.zip";
        assertArrayEquals(AdFileHelper.readEntryBytes(zip, "ad.jpg"), (byte[]) got[0]);
        assertEquals("ad1.jpg " + OTHER + " Title 1", got[1]);
        assertArrayEquals(AdFileHelper.readEntryBytes(zip, "icon.png"), (byte[]) got[2]);
        assertEquals("icon1.png", got[3]);

        // A click opens the store page and a show posts a message; both reach analytics with the
        // ad title once the looper runs.
        Ad.ClickJniAd(1);
        Ad.PostJniAdShowMsg(1);
        idle();
        assertEquals(STORE + OTHER, shadowOf(act).getNextStartedActivity().getDataString());
        assertTrue(logged("GoogleAnalytics", "screen=Title 1####ClickJniAdEvent"));
        assertTrue(logged("GoogleAnalytics", "screen=Title 1####ShowJniAdEvent"));
    }

    @Test
    public void configValuesAndIntervalsReachAdMgr() throws Exception {
        // serveOneAd also serves the zip; the config served next is the one the SDK downloads.
        serveOneAd("ad.jpg");
        serveConfig("en", "[interval]0", "[wedo1]0", "[fullad_intervalsec]90", "[primatead_intervalsec]45",
                "[fullad_reflashsec]3600", "[videotimes_daylimit]7", "[self_ad_show_interval]3",
                ad(1, OTHER, "1", "link", OTHER));
        startThroughWedo1(false);
        waitFor("the ad is loaded", mgr::isSelfAdReady);
        // GetCfgValue takes the tag name without brackets and gives null for an absent tag.
        assertEquals("3", Ad.GetCfgValue("self_ad_show_interval"));
        assertNull(Ad.GetCfgValue("no_such_tag"));
        // Each tag arrives in the AdMgr getter or field of the same name.
        assertEquals(90, mgr.getFullAdIntervalSec());
        assertEquals(45, mgr.getPrimateadAdIntervalSec());
        assertEquals(3600, mgr.fullad_reflashsec);
        assertEquals(7, mgr.videotimes_daylimit);
        assertEquals(3, mgr.selfAdShowInterval);
    }

    @Test
    public void tagValuesAndEntriesFollowTheConfigFormat() {
        // \r\n ends the [php] line, [get] is empty, [last] runs to the end of the text, and
        // [ad1_id] keeps its leading space until AdEntry's field trims it.
        String cfg = "[php]0\r\n[get]\n[ad1_id] " + OTHER + "\n[ad1_order]2\n[ad1_scale]0.5\n[ad1_type]ENGINE\n"
                + "[ad1_text_en]Play\n[ad1_text_zh]玩\n[ad1_version]4\n[ad2_id]" + THIRD + "\n[last]end";
        assertEquals("0", AdEntry.getTagValue(cfg, "[php]"));
        assertEquals("", AdEntry.getTagValue(cfg, "[get]"));
        assertEquals("end", AdEntry.getTagValue(cfg, "[last]"));
        assertNull(AdEntry.getTagValue(cfg, "[interval]"));
        // hasEntry only looks for the [adN_id] tag.
        assertTrue(AdEntry.hasEntry(cfg, 2));
        assertFalse(AdEntry.hasEntry(cfg, 3));

        // The type matches case-insensitively (ENGINE), and both text tags are collected by
        // language.
        AdEntry one = new AdEntry(cfg, 1);
        assertEquals(OTHER, one.id);
        assertEquals(2, one.order);
        assertEquals(0.5f, one.scale, 0);
        assertEquals(AdEntry.AdType.ENGINE, one.type);
        assertEquals("4", one.version);
        assertEquals("玩", one.texts.get("zh"));
        assertEquals(1, one.adId);
        // Ad 2 has only an id: order falls back to its number 2, repeat to false, type to NONE,
        // and texts stay empty.
        AdEntry two = new AdEntry(cfg, 2);
        assertEquals(AdEntry.AdType.NONE, two.type);
        assertEquals(2, two.order);
        assertFalse(two.repeatable);
        assertTrue(two.texts.isEmpty());

        // A null config gives empty strings rather than failing.
        AdEntry none = new AdEntry(null, 1);
        assertEquals("", none.id);
        assertEquals("", none.title);
    }

    @Test
    public void aCachedEntryIsValidOnlyWithItsZip() throws Exception {
        // init sets the context whose package name getBaseDir uses.
        AdFileHelper.init(Robolectric.buildActivity(Activity.class).get());
        // ad() gives ad 1 a zip address, so it is invalid until ad.zip exists; ad 2 has no zip
        // address and is valid without one.
        String cfg = ad(1, OTHER, "1", "link", OTHER) + "\n[ad2_id]" + THIRD;
        assertFalse(new AdEntry(cfg, 1).isValid());
        new File(CACHE + OTHER).mkdirs();
        // Any file named ad.zip counts; its contents are not read.
        Files.write(new File(CACHE + OTHER + "/ad.zip").toPath(), new byte[1]);
        assertTrue(new AdEntry(cfg, 1).isValid());
        assertTrue("no zip to have", new AdEntry(cfg, 2).isValid());
    }

    @Test
    public void aChineseBuildFetchesTheChineseConfigAndTakesAdJpg() throws Exception {
        // isCn true fetches the zh config, and ad.jpg (480 wide) is taken over ad_v.jpg.
        serveConfig("zh", "[interval]0", "[wedo1]0", ad(1, OTHER, "1", "link", OTHER));
        serveZip(OTHER, "ad_v.jpg", "ad.jpg");
        startThroughWedo1(true);
        waitFor("the ad is loaded", mgr::isSelfAdReady);
        Ad.ShowAd(act);
        assertEquals(480, Ad.currentAdImage.getBitmap().getWidth());
    }

    @Test
    public void giftPngIsTakenWhenTheZipHasNoAdImage() throws Exception {
        // The zip has gift.png and no ad image; a 64-wide bitmap shows gift.png was taken.
        serveOneAd("gift.png=icon.png");
        startThroughWedo1(false);
        waitFor("the ad is loaded", mgr::isSelfAdReady);
        Ad.ShowAd(act);
        assertEquals(64, Ad.currentAdImage.getBitmap().getWidth());
    }

    @Test
    public void anAdUnusedForLongerThanTheResetIntervalIsLeftOut() throws Exception {
        serveOneAd("ad.jpg");
        new File(CACHE + OTHER).mkdirs();
        // A use time of 1000 ms after the epoch makes the ad count as timed out in
        // AdFileHelper.isStale, so the load ends without a ready ad.
        Files.write(new File(CACHE + OTHER + "/time").toPath(), "1000".getBytes());
        startThroughWedo1(false);
        waitFor("the load ends", () -> logged("wedo1", "ad loaded"));
        assertFalse(Ad.IsAdReady());
    }
}
