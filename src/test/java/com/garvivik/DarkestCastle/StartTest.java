/*
 * Launches MainActivity against a served English config that names one link ad and its zip. It
 * then waits for the ad SDK to load the ad and cache its config, for the notification run to fetch
 * its config, for a video network to fill, and for billing to list its products.
 */
package com.garvivik.DarkestCastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvivik.Ad;
import com.garvivik.AdService;
import com.garvivik.AdTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AdTestBase {
    @Test
    public void launcherSetsItsPartsGoing() throws Exception {
        serveConfig("en", "[interval]0", ad(1, "com.example.othergame", "1", "link", "market://details?id=com.example.othergame"));
        serveZip("com.example.othergame", "ad.jpg");

        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitFor("the ad SDK loads an ad", Ad::IsAdReady);
        assertTrue(new File(CACHE + "remote").isFile());
        waitFor("the notification ads fetch their config", () -> AdService.configUrl != null);
        waitFor("a video network fills", app.adMgr::isVideoAdReady);
        waitFor("billing lists its products", () -> logged("BillingClient", "listed [ProductDetails(vip_monthly"));
        // The price is checked only after the listing, because it comes from the listed product
        // details rather than from the fallback "?".
        assertEquals("$0.99", app.GetLocalPrice("gems_small", "?"));
        assertTrue("the sign-in check answers", logged("gamestudio_googleplayiap", "Login Result = false"));
    }
}
