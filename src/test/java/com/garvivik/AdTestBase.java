/*
 * Test helper: each test starts as a new process would, with an empty ads cache, the ad SDK's
 * statics at their start values, the network stand-ins not initialised, nobody signed in, and the
 * stand-in ad server serving the test's own folder (site).
 */
package com.garvivik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.AdServer;

import com.unity3d.ads.UnityAds;
import com.vungle.warren.Vungle;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class AdTestBase {
    /**
     * CACHE ends in a slash, so callers append names directly: CACHE + "remote", or CACHE + id +
     * "/ad.zip".
     */
    public static final String PKG = "com.garvivik.DarkestCastle";
    public static final String CACHE = "/data/data/" + PKG + "/ads_cache/";
    /**
     * The path is relative, so it resolves against the working directory of the test run. zip()
     * copies every served entry out of this file.
     */
    public static final File SAMPLE_ZIP = new File("stubs/adserver/sample/ads/com.example.othergame.zip");

    /**
     * The rule makes a new folder before each test and deletes it afterwards, so files served by
     * one test never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * This is the root the server serves, and serveConfig and serveZip write into it. It is
     * replaced in every test.
     */
    protected File site;
    private AdServer server;

    @Before
    public void newProcess() throws Exception {
        // The cache is deleted before restartSdk, so a new test starts with neither cached files
        // nor cached statics.
        AdFileHelper.deleteDir(CACHE);
        restartSdk();
        // The reflection targets fields declared on GamesSignInClient itself. Resetting cancels
        // here undoes a test that turned it on.
        setStatic(Class.forName("com.google.android.gms.games.GamesSignInClient"), "signedIn", null);
        setStatic(Class.forName("com.google.android.gms.games.GamesSignInClient"), "cancels", false);
        // Each network's collections are cleared in place rather than replaced, so any code that
        // holds a reference to them sees them empty.
        for (Class<?> network : new Class<?>[] {UnityAds.class, Vungle.class}) {
            setStatic(network, "initialized", false);
            for (Field f : network.getDeclaredFields())
                if (Collection.class.isAssignableFrom(f.getType()))
                    ((Collection<?>) getStatic(network, f.getName())).clear();
        }
        // The server is built only after its folder exists.
        site = tmp.newFolder("site");
        server = new AdServer(site);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // This waits up to about ten seconds for a notification run to finish before the server
        // stops, so the run can't fetch from a stopped server. If the run never ends, the test
        // fails with this message.
        waitFor("the notification ads' run ends", () -> AdService.instance == null);
        server.stop();
        // NotifyTest sets this property, and it is cleared here so the next test doesn't inherit
        // it.
        System.clearProperty("http.nonProxyHosts");
    }

    /** The ad SDK's statics as a new process has them; the ads cache stays. */
    protected static void restartSdk() throws Exception {
        for (String name : new String[] {"configText", "instance", "pendingAdImage"})
            setStatic(Ad.class, name, null);
        setStatic(Ad.class, "configReady", false);
        setStatic(Ad.class, "f_loadRequested", false);
        setStatic(Ad.class, "quitDialogShowing", false);
        setStatic(Ad.class, "showCount", 0);
        setStatic(Ad.class, "firstAdId", "");
        ((Map<?, ?>) getStatic(Ad.class, "loadedAds")).clear();
        ((Map<?, ?>) getStatic(Ad.class, "pendingAds")).clear();
        // These fields are assigned directly, while the fields above go through setStatic's
        // reflection.
        Ad.currentAdImage = null;
        Ad.currentAdDir = null;
        Ad.currentAdTitle = null;
        Ad.force_special_area = 0;
        Ad.listener = null;
        AdService.instance = null;
        AdService.configUrl = null;
        AdTimeStore.lastShowTime = 0;
        AdTimeStore.intervalMillis = 0;
        AdTimeStore.lastCheckTime = 0;
    }

    /**
     * getDeclaredField finds only fields declared on c itself, not inherited ones. A wrong name
     * throws NoSuchFieldException, and the null receiver requires a static field.
     */
    protected static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * For primitive fields, boxed values such as false or 0 are unwrapped. A value of the wrong
     * type throws IllegalArgumentException.
     */
    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Serves the ad config of this package in a language folder (en or zh). */
    protected void serveConfig(String lang, String... lines) throws Exception {
        File f = new File(site, "android/ads/cfg/" + lang + "/" + PKG + ".dat");
        f.getParentFile().mkdirs();
        // The lines are joined with \n and no newline is added at the end. One argument may
        // already span several lines, as ad() output does.
        Files.write(f.toPath(), String.join("\n", lines).getBytes("UTF-8"));
    }

    /** The lines of ad number i, whose zip the server has at /ads/<id>.zip. */
    protected static String ad(int i, String id, String version, String type, String url) {
        // For i = 1 every key starts with "[ad1_", for example "[ad1_id]" followed by the id.
        // There are eight keys, with title "Title 1" and text_en "Text 1".
        String p = "[ad" + i + "_";
        return p + "id]" + id + "\n" + p + "title]Title " + i + "\n" + p + "repeat]1\n"
                + p + "zip]http://ads.adconfig.example/ads/" + id + ".zip\n" + p + "version]" + version + "\n"
                + p + "type]" + type + "\n" + p + "url]" + url + "\n" + p + "text_en]Text " + i;
    }

    /** Serves a zip with entries of the sample zip; "gift.png=icon.png" names a copy. */
    protected void serveZip(String id, String... entries) throws Exception {
        File f = new File(site, "ads/" + id + ".zip");
        f.getParentFile().mkdirs();
        zip(f, entries);
    }

    /**
     * Each entry is split on "=": the first part names the new entry and the last part names the
     * sample entry it copies. "icon.png" copies icon.png as icon.png, and "gift.png=icon.png"
     * writes gift.png with icon.png's bytes. An existing file f is overwritten.
     */
    protected static void zip(File f, String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                String[] names = e.split("=");
                out.putNextEntry(new ZipEntry(names[0]));
                out.write(AdFileHelper.readEntryBytes(SAMPLE_ZIP.getPath(), names[names.length - 1]));
                out.closeEntry();
            }
        }
    }

    /** Runs the main looper, and lets background threads work, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The condition is checked before the loop, so a condition that already holds costs no
        // sleep.
        boolean held = condition.getAsBoolean();
        // There are at most 500 rounds. Each round sleeps 20 ms of real time so background threads
        // can progress, and advances the main looper 100 ms to run tasks that fall due. That caps
        // the wait at about 10 s of real time and 50 s of looper time.
        for (int i = 0; i < 500 && !held; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            held = condition.getAsBoolean();
        }
        assertTrue(what, held);
    }

    protected static boolean logged(String tag, String text) {
        return countLogs(tag, text) > 0;
    }

    /**
     * A log entry counts when its message contains the text anywhere.
     */
    protected static long countLogs(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    /**
     * This runs only the tasks already due on the main looper and does not move its clock forward,
     * unlike waitFor.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
