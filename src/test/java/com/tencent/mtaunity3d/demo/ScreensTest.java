/*
 * Robolectric tests drive three parts of the app: the more-games web page, the install-referrer
 * broadcast and the Unity demo activity. Each test acts through Robolectric shadows, then checks
 * the intents started and, through AdTestBase's logged and countLogs, the log lines written. The
 * first test also installs a store package and registers a browser, so that its later steps take
 * other paths.
 */
package com.tencent.mtaunity3d.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garvivik.AdTestBase;
import com.garvivik.DarkestCastle.EngineMoreGames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AdTestBase {
    /**
     * Reaches the second child of the content view's first child, which ties these tests to
     * EngineMoreGames's layout; another layout breaks the cast or yields null.
     */
    static WebView webViewOf(EngineMoreGames page) {
        return (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    @Test
    public void moreGamesOpensThePageOfItsStoreAndCountryAndRoutesItsLinks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineMoreGames page = Robolectric.buildActivity(EngineMoreGames.class).setup().get();
        WebView web = webViewOf(page);
        assertEquals(EngineMoreGames.selmarketUrl, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://"));

        // A package with this name makes the store look installed to activities built after this
        // point.
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(play);
        Locale locale = Locale.getDefault();
        // Locale.setDefault is JVM-wide, so the finally block restores it even when the assertion
        // fails.
        Locale.setDefault(Locale.CHINA);
        try {
            EngineMoreGames cn = Robolectric.buildActivity(EngineMoreGames.class).setup().get();
            assertEquals(EngineMoreGames.cnhomeUrl, shadowOf(webViewOf(cn)).getLastLoadedUrl());
        } finally {
            Locale.setDefault(locale);
        }

        // Calls the web client as the WebView would for a link; an http link should start a view
        // intent, and waitFor polls until one is recorded into the one-element array.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/game");
        final Intent[] started = new Intent[1];
        waitFor("the browser opens", () -> (started[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertEquals("http://www.example.com/game", started[0].getDataString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "close:");
        assertNull(shadowOf(page).getNextStartedActivity());
        // Without checkActivities, Robolectric records an intent even when nothing resolves it, so
        // the market link starts as it is.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.game");
        assertEquals("market://details?id=com.example.game", shadowOf(page).getNextStartedActivity().getDataString());

        String web_store = "https://play.google.com/store/apps/details?id=com.example.game";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web_store)), browser);
        // From here an intent that nothing resolves makes startActivity throw
        // ActivityNotFoundException, so the market link fails and the page should fall back to the
        // https store page, keeping id=com.example.game, which the registered browser resolves.
        shadowOf(app).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.game");
        waitFor("the web store opens", () -> (started[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertEquals(web_store, started[0].getDataString());
    }

    @Test
    public void referrerReceiverLogsTheReferrerAndHandsTheIntentOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One broadcast should give two log lines: the receiver's own, then one under
        // GoogleAnalytics with the same action and referrer, from the intent handed on.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
        idle();
        assertTrue(logged("WDTrackReceiver", "referrer:utm_source=shop"));
        assertTrue(logged("GoogleAnalytics", "campaign com.android.vending.INSTALL_REFERRER referrer=utm_source=shop"));

        // Without the extra the intent is still handed on, and the referrer logs as null.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        idle();
        assertTrue(logged("GoogleAnalytics", "campaign com.android.vending.INSTALL_REFERRER referrer=null"));
    }

    @Test
    public void unityDemoShowsItsDialogReportsTouchesAndOpensLogin() throws Exception {
        MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        demo.DisplayDialog();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("tip", shadowOf(dialog).getTitle().toString());
        // The positive button sends one Unity message, to Main Camera's ON_OFF_Light with an empty
        // string.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(logged("UnityPlayer", "UnitySendMessage Main Camera ON_OFF_Light ''"));
        assertFalse(dialog.isShowing());

        demo.DisplayDialog();
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only closes the dialog, so the single message counted is the first
        // one.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, countLogs("UnityPlayer", "UnitySendMessage"));

        // One ACTION_DOWN at (1, 1), with down and event time 0, is enough to be reported under
        // the SafeDK tag.
        demo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(logged("SafeDK", "activityOnTouch com.tencent"));

        demo.showLoginActivity();
        assertEquals(LoginActivity.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
        // A null intent should start nothing, and the test also needs the call not to throw.
        MainActivity.safedk_MainActivity_startActivity(demo, null);
        assertNull(shadowOf(demo).getNextStartedActivity());
    }
}
