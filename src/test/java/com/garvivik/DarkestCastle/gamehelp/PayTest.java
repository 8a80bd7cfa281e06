/*
 * Drives the game's billing and sign-in calls through a MainActivity subclass that records every
 * OnBuyResult and OnLoginResult call as a string. Each test builds the activity after the base
 * class has reset state and started the server. Billing tests first wait for the products-listed
 * log line, because a purchase asked for earlier launches no flow. Store answers are delivered by
 * calling the listener held in GooglePayActive's field directly. Results are read from the
 * BillingClient and gamestudio_googleplayiap logs and from the recorded list.
 */
package com.garvivik.DarkestCastle.gamehelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.garvivik.AdTestBase;
import com.garvivik.DarkestCastle.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends AdTestBase {
    /** The game: what billing and sign-in hand it is recorded. */
    public static class Game extends MainActivity {
        /**
         * Entries are kept in call order. A granted purchase reads as product id, token, account
         * id and the flag, for example "gems_small tok-1 player-7 true".
         */
        final List<String> results = new ArrayList<String>();

        @Override
        protected void OnBuyResult(String order_id, String purchaseData, String user_data, boolean is_ok) {
            results.add(order_id + " " + purchaseData + " " + user_data + " " + is_ok);
        }

        @Override
        protected void OnLoginResult(boolean is_ok, String gameId) {
            // A cancelled sign-in records "false " because its game id is empty.
            results.add(is_ok + " " + gameId);
        }
    }

    Game game;

    @Before
    public void start() {
        // setup() runs create, start and resume, so billing and sign-in begin their startup work
        // here.
        game = Robolectric.buildActivity(Game.class).setup().get();
    }

    void waitForProducts() throws Exception {
        waitFor("billing lists the products", () -> logged("BillingClient", "listed [ProductDetails(vip_monthly"));
    }

    /** A purchase as the store would hand it: made here, by the test alone. */
    static Purchase purchase(String sku, String token, boolean acknowledged) throws Exception {
        return new Purchase("{\"productIds\":[\"" + sku + "\"],\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":1,\"acknowledged\":" + acknowledged + ",\"obfuscatedAccountId\":\"player-7\"}", "");
    }

    @Test
    public void initPayListsTheProductsAndTheirPrices() throws Exception {
        waitForProducts();
        assertEquals("$4.99", game.GetLocalPrice("gems_large", "$1"));
        assertEquals("$2.99", game.GetLocalPrice("vip_monthly", "$1"));
        // gems_huge is never listed, so the caller's fallback "$1" is returned.
        assertEquals("$1", game.GetLocalPrice("gems_huge", "$1"));
    }

    @Test
    public void buyItemLaunchesTheFlowWhichEndsUnpaid() throws Exception {
        // This first request comes before the listing and launches nothing, as the assertion after
        // the wait shows.
        game.BuyItem("gems_small", "player-7");
        waitForProducts();
        assertFalse("nothing before the products are listed", logged("BillingClient", "launchBillingFlow"));

        game.BuyItem("gems_small", "player-7");
        idle();
        assertTrue(logged("BillingClient", "launchBillingFlow BillingFlowParams([gems_small], account=player-7)"));
        // The flow answers with a non-OK result, so nothing reaches OnBuyResult.
        assertTrue(logged("gamestudio_googleplayiap", "onPurchasesUpdated BillingResult(1)"));
        assertTrue("nothing is granted", game.results.isEmpty());
    }

    @Test
    public void aPaidPurchaseIsConsumedOrAcknowledgedAndThenGranted() throws Exception {
        waitForProducts();
        // The field is declared on GooglePayActive and read from game, so f.get works only because
        // the game is an instance of that class.
        Field f = GooglePayActive.class.getDeclaredField("purchasesUpdatedListener");
        f.setAccessible(true);
        PurchasesUpdatedListener store = (PurchasesUpdatedListener) f.get(game);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // tok-1 and tok-2 are unacknowledged and tok-3 is already acknowledged. Only tok-1 is
        // consumed, only tok-2 is acknowledged, and tok-3 yields no result.
        store.onPurchasesUpdated(ok, Arrays.asList(purchase("gems_small", "tok-1", false),
                purchase("vip_monthly", "tok-2", false), purchase("vip_monthly", "tok-3", true)));
        idle();
        assertTrue(logged("BillingClient", "consumeAsync tok-1"));
        assertTrue(logged("BillingClient", "acknowledgePurchase tok-2"));
        // Comparing lists also checks that the grants arrive in the purchases' order.
        assertEquals(Arrays.asList("gems_small tok-1 player-7 true", "vip_monthly tok-2 player-7 true"), game.results);
    }

    @Test
    public void restorePurchaseAsksForBothKinds() throws Exception {
        waitForProducts();
        game.RestorePurchase();
        idle();
        assertTrue(logged("gamestudio_googleplayiap", "onQueryPurchasesResponse ProductType.INAPP : BillingResult(0)"));
        assertTrue(logged("gamestudio_googleplayiap", "onQueryPurchasesResponse ProductType.SUBS : BillingResult(0)"));
    }

    @Test
    public void loginGoogleSignsInAndThenAnswersAtOnce() throws Exception {
        // Tasks queued at startup run first, so the check sees the state before any sign-in.
        idle();
        assertFalse(game.IsLoginGoogle());
        game.LoginGoogle();
        idle();
        assertTrue(game.IsLoginGoogle());
        assertEquals(1, game.results.size());
        assertTrue(game.results.get(0).startsWith("true player-"));

        // A second sign-in while already signed in records the same entry again.
        game.LoginGoogle();
        idle();
        assertEquals(Arrays.asList(game.results.get(0), game.results.get(0)), game.results);
    }

    @Test
    public void aCancelledSignInAnswersThatNobodySignedIn() throws Exception {
        // The flag is set before idle() so it is already in place when LoginGoogle runs. The base
        // class resets it for other tests.
        setStatic(Class.forName("com.google.android.gms.games.GamesSignInClient"), "cancels", true);
        idle();
        game.LoginGoogle();
        idle();
        assertFalse(game.IsLoginGoogle());
        assertEquals(Arrays.asList("false "), game.results);
    }
}
