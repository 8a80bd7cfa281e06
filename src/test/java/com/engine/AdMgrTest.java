/*
 * Robolectric tests of how AdMgr picks and rotates full-screen, rewarded-video and banner ads,
 * saves its daily state, applies the enable list, sends analytics and takes slots from the config.
 * Two setups are used. manager writes a config into the ads cache and builds a bare AdMgr on a
 * plain activity, fed with Fake networks whose Show and ShowVideo append their names to the shared
 * shown buffer, so an expected string records the order AdMgr chose. launch serves a config and
 * zip through AdTestBase and starts the real MainActivity, whose networks are checked through
 * their log lines.
 */
package com.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garvivik.AdTestBase;
import com.garvivik.DarkestCastle.MainActivity;
import com.garvivik.WD1Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdMgrTest extends AdTestBase {
    /**
     * Each show appends the network's name and a space, so assertions compare whole show
     * sequences, across every manager built in one test.
     */
    final StringBuilder shown = new StringBuilder();
    Activity act;

    /** A network of the caller's: it records what AdMgr asks of it. */
    class Fake implements FullAdObj, VideoAdObj, BannerAdObj {
        final String name;
        /**
         * index is the slot the fake reports; seed starts equal to it and serves as the banner
         * weight in bannersShowByWeightHidePlaceAndRefresh.
         */
        int index, seed;
        /**
         * showing follows the last Show call and answers IsBannerShowed, while only onScreen
         * answers the full-ad IsShow, so a test can mark a full ad as on screen independently;
         * ready starts true.
         */
        boolean showing, onScreen, ready = true, top;
        /**
         * Counts LoadAd calls, which startAd triggers for banners.
         */
        int loads;

        Fake(String name, int index) {
            this.name = name;
            this.index = index;
            this.seed = index;
        }

        /**
         * Only a show request is recorded; Show(false) just clears showing, so hiding leaves the
         * sequence unchanged.
         */
        public void Show(boolean show) {
            if (show)
                shown.append(name).append(' ');
            showing = show;
        }

        public boolean IsShow() { return onScreen; }
        public boolean IsBannerShowed() { return showing; }
        public int GetIndex() { return index; }
        public int GetRandSeed() { return seed; }
        public void ShowVideo() { shown.append(name).append(' '); }
        public boolean IsVideoShow() { return false; }
        public boolean IsVideoReady() { return ready; }
        public void LoadAd(Activity context, ViewGroup layout, View glView) { loads++; }
        public void TopAd(boolean istop, int horizontal) { top = istop; }
        public void OnStart() {}
        public void OnStop() {}
        public void OnPause() {}
        public void OnResume() {}
        public void OnDestroy() {}
        public void OnHome() {}
        public void OnBackPress() {}
        public void OnActivityResult(int requestCode, int resultCode, Intent data) {}
        public void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
        public String toString() { return name; }
    }

    /** An AdMgr on a plain activity, with the ad config that the ad SDK would have downloaded. */
    AdMgr manager(String... config) throws Exception {
        // The config goes, one tag a line as AdEntry.getTagValue reads it, to the file named
        // remote in the ads cache before the AdMgr is built.
        new File(CACHE).mkdirs();
        Files.write(new File(CACHE + "remote").toPath(), String.join("\n", config).getBytes());
        // A plain Activity rather than MainActivity, so no real network is registered and only the
        // fakes a test adds take part.
        act = Robolectric.buildActivity(Activity.class).setup().get();
        AdMgr mgr = new AdMgr();
        mgr.Init(act, new RelativeLayout(act), null, "UA-00000000-9", null, false);
        return mgr;
    }

    MainActivity launch() throws Exception {
        // [wedo1]0 puts the game's own ad in slot 0 and [vungle_full]1 gives VungleFull slot 1;
        // one link ad for another package is served with a zip holding ad.jpg.
        serveConfig("en", "[interval]0", "[wedo1]0", "[vungle_full]1",
                ad(1, "com.example.othergame", "1", "link", "com.example.othergame"));
        serveZip("com.example.othergame", "ad.jpg");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static AdMgr adMgrOf(MainActivity app) throws Exception {
        // The field is package-private in another package, so it is read by reflection.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("adMgr");
        f.setAccessible(true);
        return (AdMgr) f.get(app);
    }

    /**
     * Fakes never report a finished show, so the count that real networks raise (1, then 2, in the
     * first test) is raised here by hand; rotation and the own-ad interval both follow that count.
     */
    void show(AdMgr mgr, int times) {
        for (int i = 0; i < times; i++) {
            mgr.showFullAd(true);
            idle();
            mgr.fullAdShowTimes++;
        }
    }

    @Test
    public void fullScreenAdsShowTheGamesOwnAdThenVungleWhichLoadsAgain() throws Exception {
        MainActivity app = launch();
        AdMgr mgr = adMgrOf(app);
        // Both must have loaded first, so the first show picks slot 0 and the second VungleFull.
        waitFor("the game's own ad is in slot 0", mgr::isSelfAdReady);
        waitFor("vungle fills", () -> logged("Wedo1AdMgr_VungleFull", "onAdLoad FULL"));

        mgr.showFullAd(true);
        idle();
        // The own ad starts WD1Main; finishing that activity is what closes the ad and counts it.
        Intent own = shadowOf(app).getNextStartedActivity();
        assertEquals(WD1Main.class.getName(), own.getComponent().getClassName());
        Robolectric.buildActivity(WD1Main.class, own).setup().get().finish();
        assertEquals(1, mgr.fullAdShowTimes);

        // The next show moves on to slot 1, VungleFull.
        mgr.showFullAd(true);
        idle();
        assertTrue(logged("Vungle", "playAd FULL-0000000 filled=true"));
        assertEquals(2, mgr.fullAdShowTimes);
        // After playing, VungleFull loads again, so its load log appears a second time.
        waitFor("vungle loads again", () -> countLogs("Wedo1AdMgr_VungleFull", "onAdLoad FULL") == 2);
    }

    @Test
    public void loadBalanceRotatesTheSlotsAndShowsTheOwnAdAtItsInterval() throws Exception {
        // [showad]1 allows full ads; the self fake takes slot 0, the own ad's slot.
        AdMgr mgr = manager("[showad]1");
        Fake self = new Fake("self", 0), a = new Fake("a", 1), b = new Fake("b", 2);
        // The third argument is the slot; the late fake also claims slot 2 after b, and the
        // expected sequence never contains it, so the network already in a slot keeps it.
        mgr.onFullAdFinish(self, true, 0);
        mgr.onFullAdFinish(a, true, 1);
        mgr.onFullAdFinish(b, true, 2);
        mgr.onFullAdFinish(new Fake("late", 2), true, 2);
        // With interval 3 the own ad shows when the count is a multiple of 3: counts 0 to 5 give
        // self, b, a, self, b, a, with slot 2 shown before slot 1.
        mgr.selfAdShowInterval = 3;
        show(mgr, 6);
        assertEquals("self b a self b a ", shown.toString());

        // While a full ad reports IsShow, the count-7 show adds nothing and the own ad reports not
        // ready.
        a.onScreen = true;
        show(mgr, 1);
        assertFalse(mgr.isSelfAdReady());
        assertFalse(mgr.showSelfAd());
        assertEquals("none while one is on screen", "self b a self b a ", shown.toString());

        a.onScreen = false;
        // b's failed load empties slot 2; from count 1, counts 1 and 2 are not multiples of 3 and
        // both fall to a, then showSelfAd shows self at once.
        mgr.onFullAdFinish(b, false, 2);
        mgr.fullAdShowTimes = 1;
        show(mgr, 2);
        assertTrue(mgr.showSelfAd());
        assertEquals("self b a self b a a a self ", shown.toString());
    }

    @Test
    public void aShowThatFindsNoEnabledAdLetsTheNextShowThrough() throws Exception {
        AdMgr mgr = manager();
        // The enable list holds only b, so the first show finds no enabled network and shows
        // nothing; after clearing, the second show goes to a instead of also being skipped.
        mgr.onFullAdFinish(new Fake("a", 1), true, 1);
        mgr.AddEnableAdList("b");
        show(mgr, 1);
        mgr.ClearEnableAdList();
        show(mgr, 1);
        assertEquals("a ", shown.toString());
    }

    @Test
    public void configChoosesTheSmallestSlotOrNoFullAd() throws Exception {
        // [full_sel_model]1 picks the smallest slot instead of rotating: two (slot 2) wins both
        // shows over three (slot 3).
        AdMgr mgr = manager("[full_sel_model]1");
        mgr.onFullAdFinish(new Fake("three", 3), true, 3);
        mgr.onFullAdFinish(new Fake("two", 2), true, 2);
        show(mgr, 2);
        assertEquals("two two ", shown.toString());

        // [showad]0 turns full ads off, so one never shows and the shared buffer is still two two.
        mgr = manager("[showad]0");
        mgr.onFullAdFinish(new Fake("one", 1), true, 1);
        show(mgr, 1);
        assertEquals("two two ", shown.toString());
    }

    @Test
    public void rewardedVideosRotateReachTheListenerAndLoadAgain() throws Exception {
        MainActivity app = launch();
        AdMgr mgr = adMgrOf(app);
        // The three real video networks of MainActivity must each fill before isVideoAdReady is
        // checked.
        waitFor("admob fills", () -> logged("MobileAds", "loaded"));
        waitFor("unity fills", () -> logged("UnityAds", "ready rewardedVideo"));
        waitFor("vungle fills", () -> logged("VungleVideo", "onAdLoad VIDEO"));
        assertTrue(mgr.isVideoAdReady());

        // Three views rotate through VungleVideo, then AdmobVideo, then UnityVideo.
        mgr.showVideoAd();
        idle();
        assertTrue(logged("Vungle", "playAd VIDEO-0000000 filled=true"));
        // A finished view reaches the listener given in MainActivity, whose log line the test
        // waits for.
        waitFor("the view reaches the listener", () -> logged("MainActivity", "video completed, reward: true"));
        waitFor("vungle loads again", () -> countLogs("VungleVideo", "onAdLoad VIDEO") == 2);

        mgr.showVideoAd();
        idle();
        assertTrue(logged("MobileAds", "show loaded=true"));
        mgr.showVideoAd();
        idle();
        assertTrue(logged("UnityAds", "show rewardedVideo filled=true"));
        waitFor("each view reaches the listener", () -> countLogs("MainActivity", "video completed, reward: true") == 3);
    }

    @Test
    public void videosKeepTheDayLimitAndThePriorityModel() throws Exception {
        // [video_sel_model]1 picks by slot priority: three (slot 3) shows over five (slot 5), and
        // the fake with index -1 never shows.
        AdMgr mgr = manager("[video_sel_model]1");
        mgr.AddVideoAd(new Fake("five", 5));
        mgr.AddVideoAd(new Fake("three", 3));
        mgr.AddVideoAd(new Fake("rejected", -1));
        // A day limit of 2 is used up by the two views, after which isVideoAdReady turns false.
        mgr.videotimes_daylimit = 2;
        assertTrue(mgr.isVideoAdReady());
        mgr.showVideoAd();
        mgr.showVideoAd();
        idle();
        assertEquals("three three ", shown.toString());
        assertFalse("the day's limit is used up", mgr.isVideoAdReady());

        // The saved file has four comma fields: the fourth is videos left (0 here) and the third a
        // time in seconds; dating it one day back makes the next Init start a new day.
        long yesterday = System.currentTimeMillis() / 1000 - 86400;
        Files.write(act.getFileStreamPath("wd1_admgr.cfg").toPath(), ("0,1," + yesterday + ",0").getBytes());
        AdMgr next = new AdMgr();
        next.Init(act, new RelativeLayout(act), null, null, null, false);
        next.AddVideoAd(new Fake("five", 5));
        assertTrue("a new day", next.isVideoAdReady());
    }

    @Test
    public void savedStateIsWrittenOnPauseStopAndDestroyAndReadByInit() throws Exception {
        AdMgr mgr = manager();
        mgr.AddVideoAd(new Fake("video", 1));
        mgr.isVideoAdReady();
        mgr.showVideoAd();
        idle();
        File saved = act.getFileStreamPath("wd1_admgr.cfg");
        // Each of pause, stop and destroy writes the file on its own, so it is deleted before each
        // event; after one view, 19 videos are left.
        for (Runnable event : new Runnable[] {mgr::OnPause, mgr::OnStop, mgr::OnDestroy}) {
            saved.delete();
            event.run();
            String[] fields = new String(Files.readAllBytes(saved.toPath())).split(",");
            assertEquals("videos left", "19", fields[3]);
        }

        long now = System.currentTimeMillis() / 1000;
        // A file dated now with 0 left makes a new manager's Init report no video ready today.
        Files.write(saved.toPath(), (now + ",1," + now + ",0").getBytes());
        AdMgr next = new AdMgr();
        next.Init(act, new RelativeLayout(act), null, null, null, false);
        next.AddVideoAd(new Fake("video", 1));
        assertFalse("no video left today", next.isVideoAdReady());
    }

    @Test
    public void bannersShowByWeightHidePlaceAndRefresh() throws Exception {
        // With [banner_refresh_time]20, 35 seconds of main-looper time below must yield two
        // refresh logs.
        AdMgr mgr = manager("[banner_refresh_time]20");
        Fake none = new Fake("none", 0), heavy = new Fake("heavy", 5);
        mgr.AddBannerAd(none);
        mgr.AddBannerAd(heavy);
        mgr.startAd();
        // startAd loaded heavy once; no banner is ready until onBannerAdFinish reports it loaded.
        assertEquals(1, heavy.loads);
        assertFalse(mgr.isBannerReady());
        mgr.onBannerAdFinish(none, true, 0);
        mgr.onBannerAdFinish(heavy, true, 0);
        assertTrue(mgr.isBannerReady());

        // The seed acts as a weight: heavy (5) shows, none (0) does not, and isBannerShowed
        // follows the shown banner.
        mgr.showAd();
        assertTrue(heavy.showing);
        assertFalse("a weight of 0 never shows", none.showing);
        assertTrue(mgr.isBannerShowed());
        // topAd reaches every banner, shown or not.
        mgr.topAd(true, 1);
        assertTrue(heavy.top && none.top);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(2, countLogs("admgr", "refresh banner"));
        // The refreshes leave the heavy banner on screen.
        assertTrue(heavy.showing);

        mgr.hideAd();
        assertFalse(mgr.isBannerShowed());
    }

    @Test
    public void aBannerThatLoadsAfterTopAdIsPlacedAtTheTop() throws Exception {
        AdMgr mgr = manager();
        // topAd is remembered, so a banner that finishes loading afterwards is placed at the top
        // too.
        mgr.topAd(true, 0);
        Fake late = new Fake("late", 1);
        mgr.onBannerAdFinish(late, true, 0);
        assertTrue(late.top);
    }

    @Test
    public void theEnableListLimitsWhichAdsMayShow() throws Exception {
        MainActivity app = launch();
        AdMgr mgr = adMgrOf(app);
        waitFor("unity fills", () -> logged("UnityAds", "ready rewardedVideo"));
        waitFor("vungle fills", () -> logged("VungleVideo", "onAdLoad VIDEO"));
        // With only unityvideo enabled, UnityVideo plays although VungleVideo comes first in the
        // rotation, and no Vungle play is logged.
        mgr.AddEnableAdList("unityvideo");
        mgr.showVideoAd();
        idle();
        assertTrue(logged("UnityAds", "show rewardedVideo filled=true"));
        assertFalse(logged("Vungle", "playAd VIDEO"));

        // Clearing the list lets VungleVideo play again.
        mgr.ClearEnableAdList();
        mgr.showVideoAd();
        idle();
        assertTrue(logged("Vungle", "playAd VIDEO-0000000 filled=true"));
    }

    @Test
    public void analyticsHitsReachTheTrackersAndFirebase() throws Exception {
        AdMgr mgr = adMgrOf(launch());
        // Launching sends a HomeScreen screen hit to two trackers.
        String home = "screen=" + PKG + ".HomeScreen";
        assertTrue(logged("GoogleAnalytics", "hit UA-00000000-1 " + home));
        assertTrue("set, then sent", logged("GoogleAnalytics", "hit UA-00000000-3 " + home));

        // The first argument becomes a screen hit and a Firebase item_id under an event named by
        // the second; an empty name becomes select_content.
        mgr.SendGoogleAnly("level_1", "level_up");
        mgr.SendGoogleAnly("shop", "");
        // SendAnalytics goes to a further tracker as a screen hit.
        mgr.SendAnalytics("ad_click");
        assertTrue(logged("GoogleAnalytics", "hit UA-00000000-3 screen=level_1"));
        assertTrue(logged("FirebaseAnalytics", "event level_up item_id=level_1"));
        assertTrue(logged("FirebaseAnalytics", "event select_content item_id=shop"));
        assertTrue(logged("GoogleAnalytics", "hit UA-00000000-2 screen=ad_click"));
    }

    @Test
    public void slotNumbersInTheConfigTakeThePlaceOfTheCounter() throws Exception {
        // Each network reads its slot from its own config tag; both id counters are still 25
        // afterwards, which the test reads as no id drawn.
        AdMgr mgr = manager("[admob_video]3", "[unity_video]1", "[vungle_video]2", "[vungle_full]4");
        assertEquals(3, new AdmobVideo("key", mgr, act, null).GetIndex());
        assertEquals(1, new UnityVideo("game", "placement", mgr, act).GetIndex());
        assertEquals(2, new VungleVideo("app", "video", mgr, act).GetIndex());
        assertEquals(4, new VungleFull("app", "full", mgr, act).GetIndex());
        assertEquals("no video id was taken", 25, mgr.GetVideoAdIdCounter());
        assertEquals("no full id was taken", 25, mgr.GetFullAdIdCounter());
    }
}
