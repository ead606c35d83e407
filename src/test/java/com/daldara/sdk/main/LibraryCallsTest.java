/*
 * Tests the pieces the jobs rest on, one by one. UnityProxy's relays go through Game's recording
 * callback, DeviceInfo runs under Robolectric's defaults and a screen qualifier, and Reachability
 * runs against a shadowed ConnectivityManager. AdRequestLimiter, EarnCoinRequestData and
 * ImageResizer are called directly.
 */
package com.daldara.sdk.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.daldara.sdk.core.DeviceInfo;
import com.daldara.sdk.core.ImageResizer;
import com.daldara.sdk.core.Reachability;
import com.daldara.sdk.requests.EarnCoinRequestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/** Jobs 10 and 11: the relays to the game and the library calls that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    @Test
    public void unityProxyRelaysToTheCallbackOrLogsWithoutOne() throws Exception {
        Game game = new Game();
        // Each notify call becomes one event in call order, holding the method name, then the
        // arguments: notifyAudioAdsDownload's 3-byte buffer sits at index 1, and notifySuccess's
        // view id 4 at index 2.
        notifyEveryEvent(new UnityProxy(game.callback));
        // Six events for six calls, so Game's setup itself had sent nothing to the game.
        assertEquals(6, game.events.size());
        assertArrayEquals(new Object[] {"onServiceOnline"}, game.events.get(0));
        assertEquals(3, ((ByteBuffer) game.events.get(1)[1]).remaining());
        assertEquals(4, game.events.get(2)[2]);
        assertEquals("onLoginSuccess", game.events.get(3)[0]);
        assertEquals("onLoginFailed", game.events.get(4)[0]);
        assertArrayEquals(new Object[] {"setAdId", "ad-9", 5}, game.events.get(5));

        // Without a callback each notify is expected to log "Callback not set" under the
        // UnityProxy tag instead of failing, one line per call.
        notifyEveryEvent(new UnityProxy(null));
        assertEquals(6, ShadowLog.getLogsForTag("UnityProxy").stream()
                .filter(item -> item.msg.startsWith("Callback not set")).count());
    }

    private static void notifyEveryEvent(UnityProxy proxy) {
        proxy.notifyServiceOnline();
        proxy.notifyAudioAdsDownload(ByteBuffer.wrap(new byte[3]), 7);
        proxy.notifySuccess(ByteBuffer.wrap(new byte[2]), 4);
        proxy.notifyLoginSuccess();
        proxy.notifyLoginFailed();
        proxy.notifySetAdId("ad-9", 5);
    }

    @Test
    public void userAgentNamesTheDevice() {
        // Built from what Robolectric's device reports, maker and model both robolectric at SDK
        // 35, so running under another SDK level changes the expected string.
        assertEquals("DaldaraSDK / 1.0.0; StandAloneInstall; (robolectric; robolectric; SDK 35; Android 15)",
                DeviceInfo.getUserAgent());
        // The default screen counts as a phone; the qualifier on the next test makes it 800 dp
        // wide and 1280 dp high.
        assertEquals("Phone", DeviceInfo.getDeviceType());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void aWideScreenIsATablet() {
        assertEquals("Tablet", DeviceInfo.getDeviceType());
    }

    @Test
    public void reachabilityPrefersWifiOverCellularOverOthers() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager networks = shadowOf(context.getSystemService(ConnectivityManager.class));
        // Made once and queried after each change, so Reachability is expected to read the manager
        // on every call.
        Reachability reachability = new Reachability(context);
        set(networks, ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.DetailedState.DISCONNECTED);
        set(networks, ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.DetailedState.DISCONNECTED);
        // With cellular and Wi-Fi both disconnected, nothing is reachable.
        assertFalse(reachability.networkReachable());
        set(networks, ConnectivityManager.TYPE_ETHERNET, "ETHERNET", NetworkInfo.DetailedState.CONNECTED);
        // Ethernet alone gives Unknown; adding cellular gives Cellular, and adding Wi-Fi gives
        // Wifi while the others stay connected.
        assertEquals(Reachability.Connection.Unknown, reachability.getConnection());
        set(networks, ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.DetailedState.CONNECTED);
        assertEquals(Reachability.Connection.Cellular, reachability.getConnection());
        set(networks, ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.DetailedState.CONNECTED);
        assertEquals(Reachability.Connection.Wifi, reachability.getConnection());
        assertTrue(reachability.networkReachable());
    }

    private static void set(ShadowConnectivityManager networks, int type, String name, NetworkInfo.DetailedState state) {
        // Subtype 0 and available, with the coarse state matching the detailed one.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name); // the shadow leaves the name unset
        networks.setNetworkInfo(type, info);
    }

    @Test
    public void adRequestLimiterGrantsOneRequestAMinutePerId() {
        // The limiter's state is static and lasts for the whole JVM, so no other test uses these
        // ids.
        assertEquals(0, AdRequestLimiter.getTimeUntilNextRequest("limiter-a"));
        assertTrue(AdRequestLimiter.canRequestAd("limiter-a"));
        assertFalse(AdRequestLimiter.canRequestAd("limiter-a"));
        long wait = AdRequestLimiter.getTimeUntilNextRequest("limiter-a");
        // A granted request starts a one-minute wait; the range allows for the time spent between
        // the calls.
        assertTrue(wait > 55000 && wait <= 60000);
        // Each id keeps its own timer.
        assertTrue(AdRequestLimiter.canRequestAd("limiter-b"));
    }

    @Test
    public void earnCoinBodyNamesTheAdRequest() throws Exception {
        assertEquals("{\"reason\":\"AdView\",\"adRequestId\":\"ad-7\"}", new EarnCoinRequestData("ad-7").toJson());
        // A null id leaves the field out rather than writing null, and reason always comes first.
        assertEquals("{\"reason\":\"AdView\"}", new EarnCoinRequestData(null).toJson());
    }

    @Test
    public void imageResizerFitsAWideOrTallImageInTheSquareOnWhite() {
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        // 400 by 200 fitted into 100 becomes 100 by 50, centred: white rows about 0 to 24 and 75
        // to 99, red between.
        Bitmap square = ImageResizer.resizeAndCenterCropImage(wide, 100);
        assertEquals(100, square.getWidth());
        assertEquals(100, square.getHeight());
        assertEquals(Color.WHITE, square.getPixel(50, 10));
        assertEquals(Color.RED, square.getPixel(50, 50));
        assertEquals(Color.WHITE, square.getPixel(50, 90));

        Bitmap tall = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.BLUE);
        // 100 by 400 becomes 25 by 100, centred between white columns about 0 to 37 and 63 to 99,
        // so x 5 is white.
        square = ImageResizer.resizeAndCenterCropImage(tall, 100);
        assertEquals(Color.WHITE, square.getPixel(5, 50));
        assertEquals(Color.BLUE, square.getPixel(50, 50));
    }
}
