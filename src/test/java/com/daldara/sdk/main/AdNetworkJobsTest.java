/*
 * Each test builds a Game, calls PluginInstance as the Unity side would, then waits on the events
 * sent back and on log lines, which next and awaitLog hand out once each. API.authToken,
 * AdRequestLimiter's per-id state and the counts kept by the server process from
 * stubs/AdNetwork.java all outlive a single test. For that reason the tests use ad unit ids of
 * their own and read counts rather than assume a starting value.
 */
package com.daldara.sdk.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.daldara.sdk.core.API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 1 to 5 and 7, as the game calls them, against the ad network's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdNetworkJobsTest {
    @Test
    public void startHoldsTheActivityAndMakesTheAudioDownloader() throws Exception {
        Game game = new Game();
        // The newest PluginInstance is the one the static instance field points at, and
        // getUnityActivity gives back the activity Game passed to receiveUnityActivity.
        assertSame(game.plugin, PluginInstance.instance);
        assertSame(game.activity, PluginInstance.getUnityActivity());
        assertNotNull(game.plugin.audioAdDownloader);
    }

    @Test
    public void signInTellsTheGameAndKeepsTheToken() throws Exception {
        Game game = new Game();
        // The server compares the password with stubs/users.properties, so this test relies on
        // that file giving bob the second password and not the first.
        game.plugin.loginRequest("bob", "wrong");
        game.next("onLoginFailed");
        game.plugin.loginRequest("bob", "hunter2");
        game.next("onLoginSuccess");
        // The token stays in the static field after this test, which is why the coin test clears
        // it first.
        assertNotNull(API.authToken);
    }

    @Test
    public void bannerAdGivesItsIdAndImageOnceAMinute() throws Exception {
        Game game = new Game();
        // The arguments are ad unit id, ad view id, width and height: view 4 comes back with
        // setAdId and onSuccess, and the image is drawn 300 by 60.
        game.plugin.adRequest("banner-unit", 4, 300, 60);
        Object[] adId = game.next("setAdId");
        assertEquals(4, adId[1]);
        // The server makes ad ids with UUID.randomUUID, 36 characters of lower-case hex and
        // hyphens.
        assertTrue(((String) adId[0]).matches("[0-9a-f-]{36}"));
        assertImage(game.next("onSuccess"), 4, 300, 60);
        // The server counts hits per tracking path, and each path holds the new ad id, so 1 means
        // the plug-in fetched it exactly once.
        assertEquals("Tracking URL response: {\"hits\": 1}", game.awaitLog("Tracking URL response"));

        game.plugin.adRequest("banner-unit", 5, 300, 60);
        // The same ad unit within its minute is refused even though the view id differs, since the
        // limit is kept per unit id.
        game.awaitLog("Ad request denied for ID: banner-unit");
        game.plugin.adRequest("", 6, 300, 60); // the stand-in refuses an ad request without an ad unit
        game.awaitLog("Ad request failed");
        // The first ad's events were already taken by next, so an empty list shows that the denied
        // and failed requests sent nothing to the game.
        assertTrue(game.events.isEmpty());
    }

    @Test
    public void aViewWhoseImageFailedTakesALaterAd() throws Exception {
        Game game = new Game();
        game.plugin.adRequest("no-width-unit", 7, 0, 50); // the stand-in has no image 0 pixels wide
        game.next("setAdId");
        // setAdId arrives before the image is fetched, so the id reaches the game even though the
        // download then fails.
        game.awaitLog("Error downloading image");
        // A new unit id is used because the limiter would refuse no-width-unit for a minute; view
        // 7 is reused to show it still takes an ad.
        game.plugin.adRequest("retry-unit", 7, 320, 50);
        game.next("setAdId");
        assertImage(game.next("onSuccess"), 7, 320, 50);
    }

    @Test
    public void coinsAreAwardedForShownAdsOnlyWhenSignedIn() throws Exception {
        // Cleared because the token is static and an earlier test in this JVM may have signed in.
        API.authToken = null;
        Game game = new Game();
        game.plugin.adRequest("coin-unit-1", 1, 320, 50);
        game.next("onSuccess");
        // The ad is still shown without a token; only the coin request is skipped and logged.
        game.awaitLog("Auth token is null");

        game.plugin.loginRequest("alice", "secret");
        game.next("onLoginSuccess");
        game.plugin.adRequest("coin-unit-2", 2, 320, 50);
        game.next("onSuccess");
        // The server keeps alice's balance for as long as its process runs, across tests and runs,
        // so the test reads it and expects exactly one more after the next shown ad.
        int balance = balance(game.awaitLog("EarnCoin response"));
        game.plugin.adRequest("coin-unit-3", 3, 320, 50);
        game.next("onSuccess");
        assertEquals(balance + 1, balance(game.awaitLog("EarnCoin response")));
    }

    @Test
    public void bundledTestAdIsShownInViewOne() throws Exception {
        Game game = new Game();
        // The bundled JSON is expected to hold dummy-ad-1 for view 1, with an image that decodes
        // to 320 by 50.
        game.plugin.testLoadJSONAndCallOnResponseDone();
        assertArrayEquals(new Object[] {"dummy-ad-1", 1}, game.next("setAdId"));
        assertImage(game.next("onSuccess"), 1, 320, 50);
    }

    @Test
    public void audioImpressionIsCountedForItsCampaignAndAdUnit() throws Exception {
        Game game = new Game();
        // The server counts impressions per campaign and unit for as long as its process runs, so
        // a unit named from nanoTime makes the expected count 1.
        String unit = "impression-unit-" + System.nanoTime();
        game.plugin.audioAdImpRequest(unit, "campaign-7");
        assertEquals("AudioAdImpRequest response: {\"campaignId\": \"campaign-7\", \"adUnitId\": \"" + unit
                + "\", \"impressions\": 1}", game.awaitLog("AudioAdImpRequest response"));
    }

    private static void assertImage(Object[] onSuccess, int adViewId, int width, int height) {
        // Decoding from arrayOffset for remaining bytes reads only the buffer's window; array()
        // needs a buffer backed by an accessible array.
        ByteBuffer png = (ByteBuffer) onSuccess[0];
        Bitmap image = BitmapFactory.decodeByteArray(png.array(), png.arrayOffset(), png.remaining());
        assertEquals(adViewId, onSuccess[1]);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    private static int balance(String coinResponse) {
        // Pulls the number after "balance": from the server's coin reply; the assertion message
        // shows the whole line when it is missing.
        Matcher m = Pattern.compile("\"balance\": (\\d+)").matcher(coinResponse);
        assertTrue(coinResponse, m.find());
        return Integer.parseInt(m.group(1));
    }
}
