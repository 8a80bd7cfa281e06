/*
 * Tests the notification ads. Ad.ShowNotification starts a run that fetches the config, or uses
 * the cache when the fetch fails, stores each ad's zip, and posts one notification per ad, read
 * back through Robolectric's notification manager shadow. Two ads are served, a link ad for OTHER
 * and an engine ad for THIRD. Tests vary the interval, forcead, locale, installed packages and
 * target SDK to check timing, text language, skipped ads and the intent each notification opens.
 * EngineAd is also started directly with a hand-built zip and config.
 */
package com.garvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvivik.DarkestCastle.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest extends AdTestBase {
    /**
     * Each id is also its zip's name on the server and its folder under CACHE.
     */
    static final String OTHER = "com.example.othergame";
    static final String THIRD = "com.example.thirdgame";

    Application app;
    ShadowNotificationManager notifications;
    /**
     * The default locale is saved before a test changes it and restored afterwards, because it is
     * JVM-wide.
     */
    Locale locale;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        locale = Locale.getDefault();
        // These zips are written here, after the base class's @Before has made site and started
        // the server.
        serveZip(OTHER, "banner.png", "icon.png");
        serveZip(THIRD, "icon.png", "ad.jpg");
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * The globals become the first lines of the config. Ad 1 gets an extra German text, while ad 2
     * has only English.
     */
    void serveTwoAds(String... globals) throws Exception {
        serveConfig("en", String.join("\n", globals), ad(1, OTHER, "1", "link", "market://details?id=" + OTHER),
                "[ad1_text_de]Spiel 1", ad(2, THIRD, "1", "engine", "http://www.example.com/third"));
    }

    void run(String targetPackage) throws Exception {
        Ad.ShowNotification(app, targetPackage);
        // The end of a run is marked by AdService.instance returning to null. waitFor's looper
        // steps let the run's posted work go on.
        waitFor("the service run ends", () -> AdService.instance == null);
    }

    /**
     * A bare PackageInfo that holds only the name is enough for the package manager shadow to list
     * the package as installed.
     */
    void install(String... packages) {
        for (String p : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /**
     * The notification's RemoteViews are inflated into a throwaway parent so the test can read its
     * text and image views.
     */
    View contentOf(Notification n) {
        return n.contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void serviceFetchesTheConfigFromTheBackupAndPostsEachAd() throws Exception {
        System.setProperty("http.nonProxyHosts", "cfg.adhost.example");
        // With a German default locale, ad 1 shows its German text and ad 2 falls back to English.
        Locale.setDefault(Locale.GERMANY);
        serveTwoAds("[interval]0", "[forcead]1");
        run(PKG);

        // Notification ids follow the ad numbers: ad 1 posts as id 1 and ad 2 as id 2.
        Notification link = notifications.getNotification(1);
        assertEquals(R.layout.icz_notification, link.contentView.getLayoutId());
        View view = contentOf(link);
        assertEquals("Spiel 1", ((TextView) view.findViewById(R.id.text)).getText().toString());
        BitmapDrawable image = (BitmapDrawable) ((ImageView) view.findViewById(R.id.image)).getDrawable();
        // A width of 320 identifies banner.png among the zip's images.
        assertEquals("banner.png", 320, image.getBitmap().getWidth());
        // Google Play is not installed here, so the link opens a web product page. In the last
        // test, with com.android.vending installed, the market link is kept.
        assertEquals("http://market.adhost.example/product.php?pkgname=" + OTHER,
                shadowOf(link.contentIntent).getSavedIntent().getDataString());

        Notification engine = notifications.getNotification(2);
        assertEquals("English when the language has none", "Text 2",
                ((TextView) contentOf(engine).findViewById(R.id.text)).getText().toString());
        Intent open = shadowOf(engine.contentIntent).getSavedIntent();
        // An engine ad opens EngineAd with the cached zip path, the ad number and the cached
        // config path as extras.
        assertEquals(EngineAd.class.getName(), open.getComponent().getClassName());
        assertEquals(CACHE + THIRD + "/ad.zip", open.getStringExtra("adPath"));
        assertTrue(new File(open.getStringExtra("adPath")).isFile());
        assertEquals(2, open.getIntExtra("adID", 0));
        assertEquals(CACHE + "remote", open.getStringExtra("remoteCfg"));
    }

    @Test
    public void engineAdShowsItsImageAndOpensItsTargetOnATap() throws Exception {
        // The extras are built by hand, so no notification run or server download is involved.
        File zip = tmp.newFile("ad.zip");
        zip(zip, "ad.jpg");
        File cfg = tmp.newFile("remote");
        Files.write(cfg.toPath(), ad(1, THIRD, "1", "engine", "http://www.example.com/third").getBytes());
        Intent intent = new Intent(app, EngineAd.class).putExtra("adPath", zip.getPath())
                .putExtra("adID", 1).putExtra("remoteCfg", cfg.getPath());
        EngineAd shown = Robolectric.buildActivity(EngineAd.class, intent).setup().get();

        // The image view is looked up by id 1.
        ImageView image = shown.findViewById(1);
        assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The analytics screen name is built from the config's "Title 1" and the app package.
        assertTrue(logged("GoogleAnalytics", "screen=Title 1####ShowAdEvent_Notifi->" + PKG));
        image.performClick();
        assertEquals("http://www.example.com/third", shadowOf(shown).getNextStartedActivity().getDataString());
        assertTrue(logged("GoogleAnalytics", "screen=Title 1####ClickAdEvent_Notifi->" + PKG));
        // A tap starts the ad's url and finishes the activity.
        assertTrue(shown.isFinishing());

        // Even when the config path doesn't exist, the image is still shown.
        intent.putExtra("remoteCfg", new File(tmp.getRoot(), "missing").getPath());
        shown = Robolectric.buildActivity(EngineAd.class, intent).setup().get();
        assertTrue(((ImageView) shown.findViewById(1)).getDrawable() != null);
    }

    @Test
    public void showNotificationPostsTheContentWithTheAppIconAndIntent() {
        PendingIntent tap = PendingIntent.getActivity(app, 0, new Intent(app, EngineAd.class), 0);
        // This overload posts straight away with the given id, so no run needs to be waited for.
        Ad.ShowNotification(app, "Come back", tap, 7);
        Notification n = notifications.getNotification(7);
        assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
        assertEquals("Come back", shadowOf(n).getContentText().toString());
        assertSame(tap, n.contentIntent);
    }

    @Test
    public void ownPackageWaitsForTheIntervalAndPostsAnAdOnlyOnce() throws Exception {
        serveTwoAds("[interval]3600000", "[forcead]1");
        AdTimeStore.intervalMillis = 3600000;
        AdTimeStore.saveTimes(app, true);
        run(null);
        assertEquals("the interval has not passed", 0, notifications.size());

        // Setting lastShowTime to 1 puts the last show far in the past, so the hour has passed and
        // both ads post.
        AdTimeStore.lastShowTime = 1;
        AdTimeStore.saveTimes(app, false);
        run(null);
        assertEquals(2, notifications.size());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        AdTimeStore.lastShowTime = 1;
        AdTimeStore.saveTimes(app, false);
        run(null);
        assertEquals("ads already shown are left out", 0, notifications.size());
    }

    @Test
    public void cachedAdsArePostedWhenTheConfigCannotBeFetched() throws Exception {
        serveTwoAds("[interval]3600000", "[forcead]1");
        run(PKG);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With the config gone from the server, the second run still posts both ads from what the
        // first run cached.
        new File(site, "android/ads/cfg/en/" + PKG + ".dat").delete();
        AdTimeStore.lastShowTime = 1;
        AdTimeStore.saveTimes(app, false);
        run(null);
        assertEquals(2, notifications.size());
    }

    @Test
    public void showTimesAreKeptWhenTheAppTargetsAndroid7() throws Exception {
        // After the run, intervalMillis is zeroed and reloaded, and the served 3600000 comes back.
        // That shows the run stored the times under this target SDK.
        app.getApplicationInfo().targetSdkVersion = 24;
        serveTwoAds("[interval]3600000", "[forcead]1");
        run(null);
        AdTimeStore.intervalMillis = 0;
        AdTimeStore.loadTimes(app);
        assertEquals(3600000, AdTimeStore.intervalMillis);
    }

    @Test
    public void forceAdZeroPostponesTheAdsWhenGooglePlayIsInstalled() throws Exception {
        // With forcead 0 and Google Play installed, nothing posts and the last show time moves on
        // by one interval: 1 + 3600000 = 3600001.
        install("com.android.vending");
        serveTwoAds("[interval]3600000", "[forcead]0");
        AdTimeStore.intervalMillis = 3600000;
        AdTimeStore.lastShowTime = 1;
        AdTimeStore.saveTimes(app, false);
        run(null);
        assertEquals(0, notifications.size());
        assertEquals(1 + 3600000, AdTimeStore.lastShowTime);
    }

    @Test
    public void adsOfInstalledAppsAreLeftOutAndLinksOpenInGooglePlay() throws Exception {
        // THIRD is installed, so its ad (id 2) is left out. Google Play is installed, so the link
        // keeps its market url and is bound to that package.
        install("com.android.vending", THIRD);
        serveTwoAds("[interval]0", "[forcead]1");
        run(PKG);
        assertNull(notifications.getNotification(2));
        Intent open = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
        assertEquals("market://details?id=" + OTHER, open.getDataString());
        assertEquals("com.android.vending", open.getPackage());
    }
}
